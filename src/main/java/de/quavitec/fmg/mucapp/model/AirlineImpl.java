/*
 * Value holder implementing Airline. The constructor stores each of its eight arguments in a final
 * field, and every getter returns its stored value unchanged, so nothing can be reassigned once
 * the object is built.
 */
package de.quavitec.fmg.mucapp.model;

public class AirlineImpl implements Airline {

    private final long id;
    private final String name;
    private final String description;
    private final String dispatchArea;
    private final String iata;
    private final String prevEveCheckIn;
    private final String dispatchAgent;
    /**
     * Held by reference; getContactInfo returns this same object.
     */
    private final ContactInfo contactInfo;

    /**
     * Arguments are stored exactly as given, with no null or format checks; id is exposed through
     * getInternalId.
     */
    public AirlineImpl(long id, String name, String description,
                       String dispatchArea, String iata,
                       String prevEveCheckIn, String dispatchAgent,
                       ContactInfo contactInfo) {
        super();
        this.id = id;
        this.name = name;
        this.description = description;
        this.dispatchArea = dispatchArea;
        this.iata = iata;
        this.prevEveCheckIn = prevEveCheckIn;
        this.dispatchAgent = dispatchAgent;
        this.contactInfo = contactInfo;
    }

    @Override
    public long getInternalId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getDispatchArea() {
        return dispatchArea;
    }

    @Override
    public String getIata() {
        return iata;
    }

    @Override
    public String getPrevEveCheckIn() {
        return prevEveCheckIn;
    }

    @Override
    public String getDispatchAgent() {
        return dispatchAgent;
    }

    @Override
    public ContactInfo getContactInfo() {
        return contactInfo;
    }

}
