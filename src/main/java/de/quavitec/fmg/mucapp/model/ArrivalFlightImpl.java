/*
 * Arrival variant of FlightImpl: the remote airport argument passed to the superclass is served as
 * the origin. Its id is built once in the constructor with an "A" prefix, and it counts as done
 * once its status code reaches the arrival threshold.
 */
package de.quavitec.fmg.mucapp.model;

import java.util.Date;

public class ArrivalFlightImpl extends FlightImpl implements ArrivalFlight {

	/**
	 * Status value from which the arrival counts as done.
	 */
	private static final int SAA_DONE = 51;
	private static final long serialVersionUID = 3909597977222529543L;
	private final String id;

	public ArrivalFlightImpl(String fnr, String route, String origin,
			Date stt, Date ett, Date remoteTime, int currentStatus, String status, String terminal,
			String gate, String aircraft, String country, String remoteIata,
			String airlineName, String airlineIata, Date lastUpdate) {
		super(fnr, route, origin, stt, ett, remoteTime, currentStatus, status, terminal, gate, aircraft,
				country, remoteIata, airlineName, airlineIata, lastUpdate);
		
		// Arrivals use the "A" prefix here and departures use "D", each passed to createId
		// together with stt and fnr.
		id = createId("A", stt, fnr);
	}

	@Override
	public String getOrigin() {
		return getRemoteAirport();
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public boolean isDone() {
		// A status code of 51 or above counts as done; 50 does not.
		return getSaa() >= SAA_DONE;
	}
	
	/**
	 * Arrivals never report a gate: the getter returns null, and the setter replaces any value
	 * passed with null.
	 */
	@Override
	//gibt es nicht bei arrials!
	public String getGate() {
		return null;
	}
	
	@Override
	protected void setGate(String gate) {
		super.setGate(null);
	}

}
