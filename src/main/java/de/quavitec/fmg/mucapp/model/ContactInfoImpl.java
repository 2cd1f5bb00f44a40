/*
 * Holds the five contact strings of a ContactInfo and returns them unchanged through its getters;
 * parse builds an instance from a JSON object.
 */
package de.quavitec.fmg.mucapp.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactInfoImpl implements ContactInfo {

	private static final long serialVersionUID = 5365927987905035040L;
	private String contactPhone;
	private String contactMobile;
	private String contactFax;
	private String contactMail;
	private String contactWebsite;

	/**
	 * Parameter order is phone, mobile, fax, mail, website, which differs from the getter order.
	 * Parse passes its values in this same order.
	 */
	public ContactInfoImpl(String contactPhone, String contactMobile,
                           String contactFax, String contactMail,
                           String contactWebsite) {
		super();
		this.contactPhone = contactPhone;
		this.contactMobile = contactMobile;
		this.contactFax = contactFax;
		this.contactMail = contactMail;
		this.contactWebsite = contactWebsite;
	}

	@Override
	public String getContactPhone() {
		return contactPhone;
	}

	@Override
	public String getContactFax() {
		return contactFax;
	}

	@Override
	public String getContactMobile() {
		return contactMobile;
	}

	@Override
	public String getContactMail() {
		return contactMail;
	}

	@Override
	public String getContactWebsite() {
		return contactWebsite;
	}

	/**
	 * Each of the five keys is read with getString, which throws JSONException when a key is
	 * missing. One absent key therefore fails the whole parse instead of leaving that field null.
	 */
	public static ContactInfo parse(JSONObject kontaktdaten) throws JSONException {
		
		
		String phone = kontaktdaten.getString("telefonnummer");
		String mobile = kontaktdaten.getString("mobilnummer");
		String fax = kontaktdaten.getString("faxnummer");
		String email = kontaktdaten.getString("mailadresse");
		String website = kontaktdaten.getString("webadresse_url");
		return new ContactInfoImpl(phone,mobile,fax,email,website);

	}


}
