package de.quavitec.fmg.mucapp.model;

import java.net.URL;
import java.util.List;

/**
 * Abstraction of an commercial object. Like an corresponding backend defined list of information that
 * belonging to a commercial object ('Laden').<br>
 * <br>
 * The {@link #getCommercialType()} method order the object into the commercial categories.
 * 
 */
public interface CommercialObject {

	/**
	 * Helper for set the place of an object.
	 *
	 */
	public enum Place {
		PUBLIC, NONPUBLIC
	}

	/**
	 * Helper for refer to commercial categories.
	 * 
	 */
	public enum CommercialType {
		SHOPPING,
		GASTRONOMIE,
		SERVICES,
		RENTALCARSERVICE,
		TIMESPENDING
	}

	/**
	 * @return internal id of object
	 */
	long getInternalId();
	
	/**
	 * @return external id of object
	 */
	String getId();

	/**
	 * @return type of commercial object
	 */
	CommercialType getCommercialType();

	
	/**
	 * @return place of object
	 */
	Place getPlace();

	
	/**
	 * @return name of commercial object
	 */
	String getName();

	
	/**
	 * @return description of commercial object
	 */
	String getDescription();

	
	/**
	 * @return location of commercial object
	 */
	String getLocation();

	
	/**
	 * @return locationDetail of commercial object
	 */
	String getLocationDetail();

	
	/**
	 * @return the declaration of opening hours
	 */
	List<OpeningHours> getOpeningHours();

	
	/**
	 * @return services of commercial objects
	 */
	String getServices();
	
	
	/**
	 * 
	 * @return the URL to a representation picture of a commercial object
	 */
	URL getPictureURL();
	
	
	/**
	 * @return contact informations
	 */
	ContactInfo getContactInfo();


}
