package de.quavitec.fmg.mucapp.model;

import android.content.Context;

import de.quavitec.fmg.mucapp.NotifyManager;

import java.io.Serializable;
import java.util.Date;
import java.util.Observer;

public interface Flight extends Serializable {

    void addObserver(Observer flightObs);

    void removeObserver(Observer flightObs);

    Date getTimestamp();

    /**
     * @return calendar time
     */
    Date getStt();

    /**
     * @return interpolation of current change
     */
    Date getEtt();

    /**
     * @return flight number
     */
    String getFnr();

    /**
     * @return current status
     */
    String getStatus();

    /**
     * @return terminal
     */
    String getTerminal();

    /**
     * @return gate
     */
    String getGate();

    /**
     * @return airport of origin/destination
     */
    String getRemoteAirport();

    String getRoute();

    /**
     * @return aircraft
     */
    String getAircraft();

    /**
     * @return remote airports iata code
     */
    String getRemoteIata();

    String getAirlineIata();

    String getAirlineName();

    String getCountry();

    /**
     * Indicates if the flight is done with it history and can be stopped.
     *
     * @return flight is done
     */
    boolean isDone();

    /**
     * @return status entry code of the flight
     */
    int getSaa();

    /**
     * @return unique id for the flight (maybe not immutable)
     */
    String getId();

    /**
     * Like {@link #updateTo(Context, Flight, NotifyManager)}, but with single values.
     *
     * @param ctx           context
     * @param notifyManager notification manager
     * @param stt           calendar time
     * @param ett           expected time
     * @param terminal      local terminal
     * @param gate          gate if available
     * @param currentStatus new status value
     * @param status        new status message
     * @param lastUpdate    timestamp of flight entry
     * @return {@code true} if anything was updated
     */
    boolean partialUpdate(Context ctx, NotifyManager notifyManager, Date stt, Date ett, String terminal,
                          String gate, int currentStatus, String status, Date lastUpdate);

    /**
     * Tries to update the flight with the values of another flight.
     *
     * @param ctx             context
     * @param otherFlight     flight to take values from
     * @param notificationMgr notification manager
     * @return {@code true} if anything was updated
     */
    boolean updateTo(Context ctx, Flight otherFlight,
                     NotifyManager notificationMgr);
}
