package de.quavitec.fmg.mucapp.provider;

import de.quavitec.fmg.mucapp.model.Flight;
import de.quavitec.fmg.mucapp.model.FlightSearchParams;

import java.util.Date;
import java.util.List;
import java.util.Observer;

/**
 * Provider interface for flight data.
 *
 */
public interface FlightProvider {
    /** Flight types */
    public enum Type {
        /** Arriving flights (landing flights) */
        LANDING_FLIGHTS,

        /** Departure flights (starting flights) */
        STARTING_FLIGHTS
    };

    /**
     * Kind of wrapper for flight lists, incorporating number of flights earlier than requested one
     * and date information.
     *
     */
    public interface FlightList {
        /**
         * @return the flights
         */
        public List<Flight> getFlights();

        /**
         * @return number of flights earlier than the delivered ones
         */
        public int getCountEarlierFlights();

        /**
         * @return all dates of the flights
         */
        public Date[] getDates();

        /**
         * @param daySection day identifier
         * @return for a given day its position
         */
        public int getPositionForDaySection(int daySection);

        /**
         * @param position position in the list
         * @return for a given position its day section number
         */
        public int getDayIndexForPosition(int position);

        /**
         * @return the LoadTime for delivered flights
         */
        public Date getLoadTime();
    }

    /**
     *
     * @param observer listening observable
     * @param type type of flights
     */
    public void addObserver(Type type, Observer observer);

    /**
     *
     * @param observer listening observable
     * @param type type of flights
     */
    public void removeObserver(Type type, Observer observer);

    /**
     *
     * @param listener listening observable
     */
    public void addOnFlightLoadingListener(OnFlightLoadingListener listener);

    /**
     *
     * @param listener listening observable
     */
    public void removeOnFlightLoadingListener(OnFlightLoadingListener listener);

    /**
     * Get the current state of "loading flights".
     *
     * @return the loading state
     */
    public boolean getLoadingState();

    /**
     * Search for a given search string in flight list and return the matching flights.
     *
     * @param searchTerm search term
     * @param type type of flight
     * @param day date to search for
     * @param maxAmount maximum number of flights return
     *
     * @return List of flights
     */
    public FlightList searchFlights(Type type, String searchTerm, Date day, int maxAmount);

    /**
     * Search flight by ID
     *
     * @param id flight ID
     * @return the flight for the given ID
     */
    public Flight getFlightById(String id);

    /**
     *
     * @param type type of flights
     * @param backwardDays how many days backward the flight list should start
     * @param loadDays how many days should be loaded
     * @return the later flights
     *
     * @throws NoMoreFlightsException if no more flights could be read
     */
    public FlightList getLaterFlights(Type type, int backwardDays, int loadDays) throws NoMoreFlightsException;

    /**
     *
     * @param type type of flights
     * @param backwardDays how many days backward the flight list should start
     * @param loadDays how many days should be loaded
     * @return the earlier flights
     *
     * @throws NoMoreFlightsException if no more flights could be read
     */
    public FlightList getEarlierFlights(Type type, int backwardDays, int loadDays) throws NoMoreFlightsException;

    /**
     *
     * @param type type of flights
     * @param flightCount Number of flights to be read
     * @param asDays read <code>flightCount</code> many days instead of flights
     * @return flights from today on, at most <code>flightCount</code> flights
     */
    public FlightList getXFlightsFromNow(Type type, int flightCount, boolean asDays);

    /**
     * Reload the flight with the given ID and update data
     *
     * @param id flight ID
     * @return true on success, false on error
     */
    public boolean reloadFlight(String id);

    /**
     * Reload persisted flight data and update the current flight containers.
     *
     * @return true on success, false on error
     */
    public boolean reloadPersistedFlights();

    /**
     * Returns the list of flights in "Mein MUC" (holds all flights added by user)
     *
     * @return the list of flights
     */
    public List<Flight> getMyMucFlights();

    /**
     * Change "My MUC" presence state of a flight
     *
     * @param id flight id
     * @param enabled true if enabled ("Mein MUC" presence should be set) or false for disabled (flight
     *                should be removed from "Mein MUC")
     *
     * @return true if finally the flight is in "Mein MUC", false if not.
     */
    public boolean changeMyMuc(String id, boolean enabled);

    /**
     * Save a new order of flights in "Mein MUC".
     *
     * @param ids list of new ordered items
     *
     * @return true on success, false on error
     */
    public boolean reorderMyMuc(List<String> ids);

    /**
     * Get the search queries in "Mein MUC" (holds all queries added by user)
     *
     * @return the list of queries
     */
    public List<FlightSearchParams> getMyMucSearches();

    /**
     * Determinate whether the search query is in "Mein MUC"
     *
     * @param search the search query
     *
     * @return whether query is in "Mein MUC" or not
     */
    public boolean isAddedFlightSearch(FlightSearchParams search);

    /**
     * Determinate whether a flight is in "Mein MUC"
     *
     * @param id flight id
     *
     * @return whether the flight is in "Mein MUC" or not
     */
    public boolean isAddedMyMuc(String id);

    /**
     * Change "My MUC" presence state of a flight search.
     *
     * @param search flight search query
     * @param enabled true to add the search to "Mein MUC", false to remove it
     *
     * @return true on success, false on error
     */
    public boolean changeMyMucSearch(FlightSearchParams search, boolean enabled);

    /**
     * Save a new order of flight searches in "Mein MUC".
     *
     * @param search flight searches to be resorted
     *
     * @return true on success, false on error
     */
    public boolean reorderMyMucSearch(List<FlightSearchParams> search);

    /**
     * Get the push notification flag for the given flight ID.
     *
     * @param flightId the flight ID
     *
     * @return the push notification flag, true if push notifications are enabled for given flight ID
     */
    public boolean isPushNotified(String flightId);

    /**
     * Change the push notification flag of the given flight ID.
     *
     * @param flightId the flight ID
     * @param isNotifyOn the new push notification flag value
     *
     * @return true on success, false on error
     */
    public boolean changePushNotify(String flightId, boolean isNotifyOn);
}
