/*
 * Read-only contract for an airline record: identifiers, descriptive texts and a ContactInfo,
 * exposed only through getters.
 */
package de.quavitec.fmg.mucapp.model;

public interface Airline {

    long getInternalId();

    String getName();

    String getDescription();

    String getDispatchArea();

    String getIata();

    String getPrevEveCheckIn();

    String getDispatchAgent();

    ContactInfo getContactInfo();
}
