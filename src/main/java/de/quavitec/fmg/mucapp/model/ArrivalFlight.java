package de.quavitec.fmg.mucapp.model;

/**
 * Annunciation of an arrived flight.
 *
 */
public interface ArrivalFlight extends Flight {

	/**
	 * @return origin airport
	 */
	String getOrigin();

}
