package de.quavitec.fmg.mucapp.model;

import java.io.Serializable;
import java.util.List;

/**
 * The parking office of the airport.
 *
 */
public interface ParkingOffice extends Serializable {

	String getName();

	String getDescription();

	/** @return the address lines of the office */
	String getLocation();

	List<OpeningHours> getOpeningHours();

	ContactInfo getContactInfo();

}
