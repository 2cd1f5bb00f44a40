package de.quavitec.fmg.mucapp.ui.fragment;

import de.quavitec.fmg.mucapp.model.Flight;
import de.quavitec.fmg.mucapp.provider.FlightProvider;

/**
 * Interface for fragments which display flight information.
 */
public interface IFlightsFragment {

	/**
	 * The callback interface for flight selected notifications.
	 */
	public interface OnFlightSelectedListener {

		/**
		 * This method will be invoked when an item in the list is selected.
		 * 
		 * @param flightId
		 *            The id of the selected flight.
		 * @param flight
		 *            the selected flight.
		 */
		public void onFlightSelected(long flightId, Flight flight);

	}

	/**
	 * Sets a listener that will be called when a flight was selected.
	 * 
	 * @param listener
	 *            the listener to set.
	 */
	public void setOnFlightSelectedListener(OnFlightSelectedListener listener);

	/**
	 * Sets this list to either selectable or non selectable mode.
	 * 
	 * @param selectable
	 *            true for selectable, false for non selectable.
	 */
	public void setSelectable(boolean selectable);

	/**
	 * Sets the current selected position of the list.
	 * 
	 * @param position
	 *            the selected position.
	 */
	public void setSelectedPosition(long position);

	/**
	 * Sets the type of the flights which this fragment should display.
	 * 
	 * @param type
	 *            the type of flights to set.
	 */
	public void setFlightType(FlightProvider.Type type);

}
