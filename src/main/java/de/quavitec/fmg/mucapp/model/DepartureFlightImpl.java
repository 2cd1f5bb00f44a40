/*
 * Departure variant of FlightImpl: the remote airport argument is served as the destination. Its
 * id uses a "D" prefix built from scheduled time and flight number, and it counts as done once its
 * status code reaches the departure threshold.
 */
package de.quavitec.fmg.mucapp.model;

import java.util.Date;

public class DepartureFlightImpl extends FlightImpl implements DepartureFlight {

	/**
	 * Status value from which the departure counts as done.
	 */
	private static final int SAA_DONE = 80;
	
	private static final long serialVersionUID = 1528549532750062041L;
	private final String id;

	public DepartureFlightImpl(String fnr, String route,
			String destination, Date stt, Date ett, Date remoteTime, int currentStatus, String status,
			String terminal, String gate, String aircraft, String country,
			String remoteIata, String airlineName, String airlineIata,
			Date lastUpdate) {
		super(fnr, route, destination, stt, ett, remoteTime, currentStatus, status, terminal, gate,
				aircraft, country, remoteIata, airlineName, airlineIata,
				lastUpdate);
		
		id = createId("D", stt, fnr);
	}

	@Override
	public String getDestination() {	
		return getRemoteAirport();
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public boolean isDone() {
		// A status code of 80 counts as done and 51 does not, although 51 already ends an arrival.
		return getSaa() >= SAA_DONE;
	}
}
