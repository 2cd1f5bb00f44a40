package de.quavitec.fmg.mucapp.model;

import java.io.Serializable;
import java.net.URL;
import java.util.Date;

/**
 * A news item of the airport.
 *
 */
public interface News extends Serializable {

	/**
	 * @return unique identifier
	 */
	String getId();

	/**
	 * @return news title
	 */
	String getTitle();

	/**
	 * @return text of the news
	 */
	String getContent();

	/**
	 * @return web uri to image, otherwise null
	 */
	URL getImageUrl();

	/**
	 * @return web link to further information, may be empty
	 */
	String getLink();

	/**
	 * @return start of availability, otherwise null
	 */
	Date getValidSince();

	/**
	 * @return end of availability, otherwise null
	 */
	Date getValidUntil();

}
