/*
 * Immutable value of one flight search whose equals and hashCode both use type, query and date, so
 * two searches with the same three values count as the same search and hash alike.
 */
package de.quavitec.fmg.mucapp.model;

import de.quavitec.fmg.mucapp.provider.FlightProvider;

import java.io.Serializable;
import java.util.Date;

/**
 * A flight search (type, search text and day) as kept in "My MUC".
 */
public class FlightSearchParams implements Serializable {

    private static final long serialVersionUID = 6120847392095721934L;

    /** arrivals or departures */
    public final FlightProvider.Type type;

    /** search text */
    public final String query;

    /** day searched for */
    public final Date date;

    public FlightSearchParams(FlightProvider.Type type, String query, Date date) {
        this.type = type;
        this.query = query;
        this.date = date;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FlightSearchParams)) {
            return false;
        }
        FlightSearchParams other = (FlightSearchParams) o;
        // Type is compared with ==, while query and date are compared null-safely with equals, so
        // two nulls match.
        return type == other.type
                && (query == null ? other.query == null : query.equals(other.query))
                && (date == null ? other.date == null : date.equals(other.date));
    }

    @Override
    public int hashCode() {
        // Multiplies by 31 over the same three fields, with 0 for null, so it agrees with equals;
        // with all three null the hash is 0.
        int result = type == null ? 0 : type.hashCode();
        result = 31 * result + (query == null ? 0 : query.hashCode());
        result = 31 * result + (date == null ? 0 : date.hashCode());
        return result;
    }
}
