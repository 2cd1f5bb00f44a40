package de.quavitec.fmg.mucapp.model;

/**
 * Annunciation of an departured flight.
 * 
 */
public interface DepartureFlight extends Flight {

	/**
	 * @return destination airport
	 */
	String getDestination();

}
