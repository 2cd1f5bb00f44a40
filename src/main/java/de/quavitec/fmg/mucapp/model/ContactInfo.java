package de.quavitec.fmg.mucapp.model;

import java.io.Serializable;

/**
 * class for bundling all kinds of possible contact informations.
 *
 */
public interface ContactInfo extends Serializable {


	/** @return primary phone number */
	String getContactPhone();

	/** @return fax number */
	String getContactFax();

	/** @return mobilephone number */
	String getContactMobile();

	/** @return email adress */
	String getContactMail();

	/** @return url for website */
	String getContactWebsite();

	
}
