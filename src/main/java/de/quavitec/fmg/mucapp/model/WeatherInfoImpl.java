/*
 * Holds one date's weather values exactly as passed to the constructor and returns them through
 * the WeatherInfo getters.
 */
package de.quavitec.fmg.mucapp.model;

import java.util.Date;

/**
 * Implementation of the WeatherInfo interface
 *
 */
public class WeatherInfoImpl implements WeatherInfo {

    /**
     * The Date object is kept by reference, so later changes by the caller show here.
     */
    private Date date;
    private int degreeMin;
    private int degreeMax;
    private String iconName;
    private String descDE;
    private String descEN;

    /**
     * Both degree arguments are ints next to each other, so swapped min and max would still
     * compile.
     */
    public WeatherInfoImpl(Date date, int degreeMin, int degreeMax, String iconName,
            String descDE, String descEN) {
        super();
        this.date = date;
        this.iconName = iconName;
        this.degreeMin = degreeMin;
        this.degreeMax = degreeMax;
        this.descDE = descDE;
        this.descEN = descEN;
    }

    public Date getDate() {
        return date;
    }

    public int getDegreeMin() {
        return degreeMin;
    }

    public int getDegreeMax() {
        return degreeMax;
    }

    public String getIconName() {
        return iconName;
    }

    public String getDescriptionDE() {
        return descDE;
    }

    public String getDescriptionEN() {
        return descEN;
    }

}
