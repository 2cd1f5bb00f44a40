/*
 * Immutable parking office holding name, description, address lines, opening hours and contact
 * info exactly as passed; each getter returns the stored reference.
 */
package de.quavitec.fmg.mucapp.model;

import java.util.List;

public class ParkingOfficeImpl implements ParkingOffice {

	private static final long serialVersionUID = 6193127803365872094L;
	private final String name;
	private final String description;
	private final String location;
	/**
	 * The opening hours list is kept as given, so its order and contents are whatever the caller
	 * supplied.
	 */
	private final List<OpeningHours> openingHours;
	private final ContactInfo contactInfo;

	public ParkingOfficeImpl(String name, String description, String location,
							 List<OpeningHours> openingHours, ContactInfo contactInfo) {
		super();
		this.name = name;
		this.description = description;
		this.location = location;
		this.openingHours = openingHours;
		this.contactInfo = contactInfo;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getLocation() {
		return location;
	}

	@Override
	public List<OpeningHours> getOpeningHours() {
		return openingHours;
	}

	@Override
	public ContactInfo getContactInfo() {
		return contactInfo;
	}

}
