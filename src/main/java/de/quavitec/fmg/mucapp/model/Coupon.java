package de.quavitec.fmg.mucapp.model;

import android.content.Context;

import java.io.Serializable;
import java.net.URL;
import java.util.Date;

/**
 * A generic coupon.
 * 
 */
public interface Coupon extends Serializable {

	/**
	 * @return coupon title
	 */
	String getName();

	/**
	 * @return unique identifier
	 */
	String getId();

	/**
	 * @param context context
	 * @return commercial object of the coupon, otherwise null
	 */
	CommercialObject getCommercialObject(Context context);

	/**
	 * @return end of availability
	 */
	Date getValidUntil();

	/**
	 * @return start of availability
	 */
	Date getValidFrom();

	/**
	 * @return text description of the coupon
	 */
	String getDescription();

	/**
	 * @return barcode description of coupon code
	 */
	String getBarCode();

	/**
	 * @return web uri to coupon information
	 */
	URL getLink();

	/**
	 * @return web uri to image
	 */
	URL getImage();

}
