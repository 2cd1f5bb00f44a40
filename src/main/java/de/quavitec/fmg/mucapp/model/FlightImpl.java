/*
 * Holds the values of one flight and replaces the changing ones in place. Both partialUpdate and
 * updateTo lead into update, which compares the incoming schedule, times, terminal, gate, status
 * code, status text, aircraft and route with the current ones. When something differs, a given
 * NotifyManager gets the flight and the new values before they are stored; then the flight marks
 * itself changed and tells its Observable observers. Mutable values are read and written under the
 * object's lock, while the final identity values are read without it. Ids join the
 * arrival/departure flag, the scheduled time in Berlin time and the flight number.
 */
package de.quavitec.fmg.mucapp.model;

import android.annotation.SuppressLint;
import android.content.Context;

import de.quavitec.fmg.mucapp.NotifyManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;

/**
 * Base of arrivals and departures: the values of a flight, its observers (not serialized) and the
 * updates that report changes of a watched flight through the {@link NotifyManager}.
 */
public abstract class FlightImpl extends Observable implements Flight {

    private static final long serialVersionUID = -2304921583771045213L;

    /**
     * Format of the scheduled time inside a flight id, in Munich time, e.g. "201405061230".
     */
    public static final String ID_DATE_PATTERN = "yyyyMMddHHmm";

    /**
     * Final fields keep their constructor values; only the non-final ones are replaced, and only
     * by update.
     */
    private final String fnr;
    private String route;
    private final String remoteAirport;
    /**
     * Scheduled time, which update can replace, so it is read through a synchronized getter.
     */
    private Date stt;
    private Date ett;
    private final Date remoteTime;
    /**
     * Numeric status code, replaced by the currentStatus argument of update and compared with !=
     * rather than equals.
     */
    private int saa;
    private String status;
    private String terminal;
    private String gate;
    private String aircraft;
    private final String country;
    private final String remoteIata;
    private final String airlineName;
    private final String airlineIata;
    /**
     * Time of the last update; update stores it but does not compare it, so a newer timestamp
     * alone changes nothing.
     */
    private Date timestamp;

    protected FlightImpl(String fnr, String route, String remoteAirport, Date stt, Date ett,
                         Date remoteTime, int saa, String status, String terminal, String gate,
                         String aircraft, String country, String remoteIata, String airlineName,
                         String airlineIata, Date timestamp) {
        this.fnr = fnr;
        this.route = route;
        this.remoteAirport = remoteAirport;
        this.stt = stt;
        this.ett = ett;
        this.remoteTime = remoteTime;
        this.saa = saa;
        this.status = status;
        this.terminal = terminal;
        // The gate is stored through setGate both here and in update, so both paths assign it the
        // same way.
        setGate(gate);
        this.aircraft = aircraft;
        this.country = country;
        this.remoteIata = remoteIata;
        this.airlineName = airlineName;
        this.airlineIata = airlineIata;
        this.timestamp = timestamp;
    }

    /**
     * Builds the id of a flight: "A" or "D", scheduled time ({@link #ID_DATE_PATTERN}) and flight
     * number, separated by "/".
     *
     * @param adFlag "A" for arrivals, "D" for departures
     * @param stt    scheduled time
     * @param fnr    flight number
     * @return the id
     */
    protected static String createId(String adFlag, Date stt, String fnr) {
        // For example, a departure with flight number AB123 gets "D/", then twelve digits of its
        // scheduled Berlin time, then "/AB123".
        return adFlag + "/" + createIdDateFormat().format(stt) + "/" + fnr;
    }

    @SuppressLint("SimpleDateFormat")
    private static DateFormat createIdDateFormat() {
        // A new formatter is made on each call, so no formatter instance is shared between callers
        // or threads.
        DateFormat format = new SimpleDateFormat(ID_DATE_PATTERN);
        // The zone is fixed, so the same flight gets the same id whatever the device's time zone
        // is.
        format.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
        return format;
    }

    @Override
    public void removeObserver(Observer flightObs) {
        // Removes the observer through Observable.deleteObserver; removing one that was never
        // added changes nothing.
        deleteObserver(flightObs);
    }

    @Override
    public synchronized Date getTimestamp() {
        return timestamp;
    }

    @Override
    public synchronized Date getStt() {
        return stt;
    }

    @Override
    public synchronized Date getEtt() {
        return ett;
    }

    @Override
    public String getFnr() {
        return fnr;
    }

    @Override
    public synchronized String getStatus() {
        return status;
    }

    @Override
    public synchronized String getTerminal() {
        return terminal;
    }

    @Override
    public synchronized String getGate() {
        return gate;
    }

    /**
     * Synchronized like the getters, so a gate written under the lock is seen by other threads
     * reading it.
     */
    protected synchronized void setGate(String gate) {
        this.gate = gate;
    }

    @Override
    public String getRemoteAirport() {
        return remoteAirport;
    }

    @Override
    public synchronized String getRoute() {
        return route;
    }

    @Override
    public synchronized String getAircraft() {
        return aircraft;
    }

    @Override
    public String getRemoteIata() {
        return remoteIata;
    }

    @Override
    public String getAirlineIata() {
        return airlineIata;
    }

    @Override
    public String getAirlineName() {
        return airlineName;
    }

    @Override
    public String getCountry() {
        return country;
    }

    @Override
    public synchronized int getSaa() {
        return saa;
    }

    @Override
    public boolean partialUpdate(Context ctx, NotifyManager notifyManager, Date stt, Date ett,
                                 String terminal, String gate, int currentStatus, String status,
                                 Date lastUpdate) {
        // The current aircraft and route are passed back in, so a partial update never counts them
        // as changed and keeps them.
        return update(notifyManager, stt, ett, terminal, gate, currentStatus, status, getAircraft(),
                getRoute(), lastUpdate);
    }

    @Override
    public boolean updateTo(Context ctx, Flight otherFlight, NotifyManager notificationMgr) {
        // A null flight or one with another id is rejected before any value is compared or
        // changed.
        if (otherFlight == null || !getId().equals(otherFlight.getId())) {
            return false;
        }
        // Copies every changeable value of the other flight, including its timestamp as the new
        // update time.
        return update(notificationMgr, otherFlight.getStt(), otherFlight.getEtt(),
                otherFlight.getTerminal(), otherFlight.getGate(), otherFlight.getSaa(),
                otherFlight.getStatus(), otherFlight.getAircraft(), otherFlight.getRoute(),
                otherFlight.getTimestamp());
    }

    /**
     * Takes the new values if any differs: a given notification manager reports the changes first,
     * the observers of the flight are told afterwards.
     *
     * @return {@code true} if anything was updated
     */
    private boolean update(NotifyManager notifyManager, Date stt, Date ett, String terminal,
                           String gate, int currentStatus, String status, String aircraft,
                           String route, Date lastUpdate) {
        // Comparing and storing share one lock, so no other update can store values between the
        // check and the assignments.
        synchronized (this) {
            // The result is true as soon as any value differs; two nulls count as equal through
            // the equal helper.
            boolean changed = !equal(this.stt, stt) || !equal(this.ett, ett)
                    || !equal(this.terminal, terminal) || !equal(getGate(), gate)
                    || this.saa != currentStatus || !equal(this.status, status)
                    || !equal(this.aircraft, aircraft) || !equal(this.route, route);
            if (!changed) {
                return false;
            }
            // Called before the assignments, so the manager can still read the old values from the
            // flight while the new ones arrive as arguments.
            if (notifyManager != null) {
                notifyManager.checkFlight(this, lastUpdate, stt, status, ett, terminal, gate, aircraft);
            }
            this.stt = stt;
            this.ett = ett;
            this.terminal = terminal;
            setGate(gate);
            this.saa = currentStatus;
            this.status = status;
            this.aircraft = aircraft;
            this.route = route;
            this.timestamp = lastUpdate;
            // Observable.notifyObservers only informs observers when this flag is set, and it
            // clears the flag afterwards.
            setChanged();
        }
        // Runs after the lock is released, so observers are called without the flight's lock held.
        notifyObservers();
        return true;
    }

    /**
     * Null-safe equality: null equals only null, otherwise the first value's equals decides.
     */
    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        // Gives the simple name of the concrete subclass with the id in brackets.
        return getClass().getSimpleName() + "[" + getId() + "]";
    }
}
