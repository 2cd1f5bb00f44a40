/*
 * A commercial object fixed to the rental car service type, holding a name, opening hours and
 * contact info, and using the name as its title.
 */
package de.quavitec.fmg.mucapp.model;

import java.util.List;

/**
 * Implementation of the CommercialObject concept
 *
 */
public class RentalCarServiceImpl extends CommercialObjectImpl implements
        RentalCarService {

    public RentalCarServiceImpl(long internalId, String id, String name,
            List<OpeningHours> openingHours, ContactInfo contactInfo) {
        // Every other superclass argument is passed as null.
        super(internalId, id, CommercialObject.CommercialType.RENTALCARSERVICE,
                name, null, null, null, openingHours, null, null, contactInfo,
                null);
    }

    public String getTitle() {
        return getName();
    }
}
