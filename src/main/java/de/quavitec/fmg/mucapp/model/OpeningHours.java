package de.quavitec.fmg.mucapp.model;

import java.io.Serializable;

/**
 * One row of opening hours: the days it applies to and the hours on them.
 *
 */
public interface OpeningHours extends Serializable {

	/** @return the days or dates this row applies to, e.g. "Monday - Friday" */
	String getDateString();

	/** @return the hours on those days, e.g. "06:00 - 22:00" */
	String getHoursString();

}
