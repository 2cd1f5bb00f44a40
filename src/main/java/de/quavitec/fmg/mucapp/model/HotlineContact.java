package de.quavitec.fmg.mucapp.model;

import java.io.Serializable;

/**
 * A hotline of the airport.
 *
 */
public interface HotlineContact extends Serializable {

    String getName();

    String getDescription();

    /** @return the phone number to call */
    String getNumber();

}
