package de.quavitec.fmg.mucapp.provider.db;

/**
 * Base contract within the database contract; all database table items shall
 * support the below listed values.
 * 
 */
public interface BaseContractInfoContract {

	/**
	 * The name of the field within all tables where the contact fax number of
	 * an item can be found.
	 */
	public static final String CONTACT_FAX = "contactFax";

	/**
	 * The name of the field within all tables where the contact e-mail address
	 * of an item can be found.
	 */
	public static final String CONTACT_MAIL = "contactMail";

	/**
	 * The name of the field within all tables where the contact mobile phone
	 * number of an item can be found.
	 */
	public static final String CONTACT_MOBILE = "contactMobile";

	/**
	 * The name of the field within all tables where the contact phone number of
	 * an item can be found.
	 */
	public static final String CONTACT_PHONE = "contactPhone";

	/**
	 * The name of the field within all tables where the contact web site of an
	 * item can be found.
	 */
	public static final String CONTACT_WEBSITE = "contactWebsite";
}
