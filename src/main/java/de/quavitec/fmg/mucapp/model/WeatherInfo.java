/*
 * Read-only contract for one date's weather: whole-number min and max degrees, an icon name, and
 * German and English descriptions.
 */
package de.quavitec.fmg.mucapp.model;

import java.util.Date;

/**
 * Weather information data for a specific date
 *
 */
public interface WeatherInfo {

    public static final String UNIT = " °C";

    public Date getDate();

    public int getDegreeMin();

    public int getDegreeMax();

    public String getIconName();

    public String getDescriptionDE();

    public String getDescriptionEN();

}
