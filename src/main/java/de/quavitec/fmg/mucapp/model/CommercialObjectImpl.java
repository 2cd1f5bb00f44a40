/*
 * Immutable-by-convention holder for one commercial object, such as a shop or service point, built
 * in a single constructor call and read through the CommercialObject getters. Every value is set
 * once in the constructor and no setter exists, so the instance's fields cannot be reassigned
 * after construction.
 */
package de.quavitec.fmg.mucapp.model;

import java.net.URL;
import java.util.List;

public class CommercialObjectImpl implements CommercialObject {

	private long internalId;
	private String id;
	private CommercialType commercialType;
	private String name;
	private String description;
	private String location;
	private String locationDetail;
	private List<OpeningHours> openingHours;
	private String services;
	private Place place;
	private ContactInfo contactInfo;
	private URL picture;

	/**
	 * Takes every value positionally and performs no validation, so any argument may be null and
	 * the matching getter will then return null.
	 */
	public CommercialObjectImpl(long internalId,
                                String id, CommercialType commercialType,
                                String name, String description,
                                String location, String locationDetail,
                                List<OpeningHours> openingHours, String services,
                                Place place, ContactInfo contactInfo, URL picture) {
		super();
		this.internalId = internalId;
		this.id = id;
		this.commercialType = commercialType;
		this.name = name;
		this.description = description;
		this.location = location;
		this.locationDetail = locationDetail;
		// Keeps the caller's list reference itself, so later changes made to that list by the
		// caller are visible through getOpeningHours.
		this.openingHours = openingHours;
		this.services = services;
		this.place = place;
		this.contactInfo = contactInfo;
		this.picture = picture;
	}

	@Override
	public long getInternalId() {
		return internalId;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public CommercialType getCommercialType() {
		return commercialType;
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
	public String getLocationDetail() {
		return locationDetail;
	}

	@Override
	public List<OpeningHours> getOpeningHours() {
		return openingHours;
	}

	@Override
	public String getServices() {
		return services;
	}

	@Override
	public Place getPlace() {
		return place;
	}

	@Override
	public ContactInfo getContactInfo() {
		return contactInfo;
	}

	/**
	 * Returns the field stored as picture; the getter name differs from the field name.
	 */
	@Override
	public URL getPictureURL() {
		return picture;
	}


}
