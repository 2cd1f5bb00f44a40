package de.quavitec.fmg.mucapp.provider;

import de.quavitec.fmg.mucapp.model.ParkingOffice;
import de.quavitec.fmg.mucapp.model.ParkingSpot;

public interface ParkingDataProvider {

	/**
	 * Returns list of parking zones.
	 * @return List of parking zones
	 */
	public abstract String[] getParkingZones();

	/**
	 * Returns list of levels of given parking zone.
	 * @param zone Parking zone to search for all participating levels
	 * @return List of levels for given parking zone
	 */
	public abstract String[] getLevelsForParkingZone(String zone);

	/**
	 * Returns currently saved parking spot or an empty one.
	 * @return Saved parking spot or an empty one
	 */
	public abstract ParkingSpot getParkingSpot();

	/**
	 * Decides either to explicitly save a parking spot or to delete it.
	 */
	public abstract void saveParkingSpot();

	/**
	 * Removes currently set parking spot from provider
	 */
	public abstract void deleteParkingSpot();

	/**
	 * Returns informations about airports parking office.
	 * @return Informations about airports parking office
	 */
	ParkingOffice getParkingOffice();

}
