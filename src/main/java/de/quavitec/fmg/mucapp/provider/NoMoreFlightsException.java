/*
 * Checked exception for when no further flights of one type can be loaded in the requested
 * direction.
 */
package de.quavitec.fmg.mucapp.provider;

public class NoMoreFlightsException extends Exception {

	private static final long serialVersionUID = 302156817521707024L;

	public NoMoreFlightsException(FlightProvider.Type flightType, boolean loadingEarlier) {
		// Calling name() makes a null flightType throw NullPointerException.
		super("No more flights available for flightType=" + flightType.name() + " ealier=" + loadingEarlier);
	}

}
