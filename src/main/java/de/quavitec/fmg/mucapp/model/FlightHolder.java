package de.quavitec.fmg.mucapp.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Locking: persistedFlights, myMucIds and pushedIds share the persistedFlights lock. myMucSearches
 * and pushPendingAck each use their own lock. A flight stays in persistedFlights while it is in
 * my-muc or push-active.
 */
public class FlightHolder implements Serializable {

    private static final long serialVersionUID = -7085710286542520625L;
    private final Map<String, Flight> persistedFlights = new HashMap<String, Flight>();
    private long persistedLastReload = 0;
    private final List<String> myMucIds = new ArrayList<String>(1);
    private final Set<String> pushedIds = new HashSet<String>(1);
    private final Map<String, Long> pushPendingAck = new HashMap<String, Long>(1);
    private final List<FlightSearchParams> myMucSearches = new ArrayList<FlightSearchParams>(1);

    public Set<Flight> getPersistedFlights() {
        synchronized (persistedFlights) {
            // The copy is taken under the lock, so later changes do not show up in the returned
            // set.
            return Collections.unmodifiableSet(new HashSet<Flight>(persistedFlights.values()));
        }
    }

    public Map<String, Flight> getPersistedFlightsMap() {
        synchronized (persistedFlights) {
            return Collections.unmodifiableMap(new HashMap<String, Flight>(persistedFlights));
        }
    }

    public void setPersistedLastReload(long lastReloadTimestamp) {
        // The timestamp only moves forward: an older or equal value is ignored. This is not
        // synchronized.
        if (lastReloadTimestamp > persistedLastReload) {
            persistedLastReload = lastReloadTimestamp;
        }
    }

    public long getPersistedLastReload() {
        return persistedLastReload;
    }

    public boolean isAddedToMyMuc(String id) {
        synchronized (persistedFlights) {
            return myMucIds.contains(id);
        }
    }

    public List<Flight> getOrderedMyMucFlights() {
        final List<Flight> result;
        synchronized (persistedFlights) {
            // The result follows myMucIds order, and ids without a persisted flight are skipped.
            result = new ArrayList<Flight>(myMucIds.size());
            for (String id : myMucIds) {
                Flight flight = persistedFlights.get(id);
                if (flight != null) {
                    result.add(flight);
                }
            }
        }
        return Collections.unmodifiableList(result);
    }

    public List<FlightSearchParams> getOrderedMyMucSearches() {
        final List<FlightSearchParams> result;
        synchronized (myMucSearches) {
            result = new ArrayList<FlightSearchParams>(myMucSearches);
        }
        return Collections.unmodifiableList(result);
    }

    public boolean isAddedFlightSearch(FlightSearchParams paramMap) {
        synchronized (myMucSearches) {
            return myMucSearches.contains(paramMap);
        }
    }

    /**
     * Sets a new order of the my-muc flights; ids not already in my-muc are dropped.
     *
     * @param ids ordered collection for setting a new order
     */
    public void reorderMyMuc(List<String> ids) {
        // Unlike CouponsHolder, only ids already in my-muc survive. My-muc ids absent from the
        // list are removed, and duplicates in the list are kept.
        List<String> newMyMuc = new ArrayList<String>();
        synchronized (persistedFlights) {
            for (String id : ids) {
                if (myMucIds.contains(id)) {
                    newMyMuc.add(id);
                }
            }
            myMucIds.clear();
            myMucIds.addAll(newMyMuc);
        }
    }

    /**
     * Same like {@link #reorderMyMuc(List)} for the my-muc searches.
     *
     * @param ordered collection for setting a new order
     */
    public void reorderMyMucSearch(List<FlightSearchParams> ordered) {
        synchronized (myMucSearches) {
            // Matching relies on FlightSearchParams.equals. Params missing from ordered are
            // removed.
            List<FlightSearchParams> newParams =
                    new ArrayList<FlightSearchParams>(ordered.size());
            for (FlightSearchParams param : ordered) {
                if (myMucSearches.contains(param)) {
                    newParams.add(param);
                }
            }
            myMucSearches.clear();
            myMucSearches.addAll(newParams);
        }
    }

    /**
     * Changes the search List for Sending Push Notifications
     *
     * @param flightSearchParams the change flight search param at the MyMuc-Search list
     * @param index              new index für changing order, null for deleting.
     */
    public void changeFlightParamsMyMuc(FlightSearchParams flightSearchParams, Integer index) {
        if (flightSearchParams != null) {
            synchronized (myMucSearches) {
                // Removing first keeps each params object in the list once. index refers to the
                // list after removal and must be between 0 and size, else add throws
                // IndexOutOfBoundsException.
                myMucSearches.remove(flightSearchParams);
                if (index != null) {
                    myMucSearches.add(index, flightSearchParams);
                }
            }
        }
    }

    /**
     * Changes the search param List for Sending Push Notifications only on delete or add
     *
     * @param flightSearchParams the flightSearchParams to change
     * @param addAtEnd           should they be added at the end, or deleted.
     */
    public void changeFlightParamsMyMuc(FlightSearchParams flightSearchParams, boolean addAtEnd) {
        if (flightSearchParams != null) {
            synchronized (myMucSearches) {
                if (addAtEnd) {
                    // The remove comes before size is read, so the index equals the shortened size
                    // and the params go to the end. The nested call takes the same monitor again,
                    // which Java allows.
                    myMucSearches.remove(flightSearchParams);
                    changeFlightParamsMyMuc(flightSearchParams, myMucSearches.size());
                } else {
                    changeFlightParamsMyMuc(flightSearchParams, null);
                }
            }
        }
    }

    /**
     * Changes the notify ID List for Sending Push Notifications and updates persistedFlights.
     *
     * @param flight the flight to update.
     * @param push   new state of the push activity.
     * @return {@code true} if persistence should be updated; {@code false} if no change was applied.
     */
    public boolean changePushNotify(Flight flight, boolean push) {
        // flight must not be null.
        String id = flight.getId();
        boolean persistenceChanged = false;
        synchronized (persistedFlights) {
            if (push) {
                // An already persisted flight, for example one added via my-muc, is not replaced
                // by this instance.
                if (!persistedFlights.containsKey(id)) {
                    persistedFlights.put(id, flight);
                    persistenceChanged = true;
                }
                // pushedIds is a set, so enabling push twice adds nothing.
                pushedIds.add(id);
            } else {
                pushedIds.remove(id);
                // A flight still in my-muc stays persisted when push is turned off.
                if (!myMucIds.contains(id)) {
                    persistedFlights.remove(id);
                    // This reports a change even if the id was never persisted.
                    persistenceChanged = true;
                }
            }
        }
        return persistenceChanged;
    }

    /**
     * Changes the my-muc status of a flight.
     *
     * @param flight the flight to change.
     * @param add    new state of the my-muc status.
     * @return {@code true} if persistence should be updated; {@code false} if no change was applied.
     */
    public boolean changeAddedToMyMuc(Flight flight, boolean add) {
        String id = flight.getId();
        boolean persistenceChanged = false;
        synchronized (persistedFlights) {
            if (add) {
                // isAddedToMyMuc takes the same lock again, which is allowed because the monitor
                // is reentrant. Adding twice is a no-op.
                if (!isAddedToMyMuc(id)) {
                    if (!persistedFlights.containsKey(id)) {
                        persistedFlights.put(id, flight);
                        persistenceChanged = true;
                    }
                    myMucIds.add(id);
                }
            } else {
                myMucIds.remove(id);
                // A flight with push active stays persisted after leaving my-muc.
                if (!pushedIds.contains(id)) {
                    persistedFlights.remove(id);
                    persistenceChanged = true;
                }
            }
        }
        return persistenceChanged;
    }

    public boolean isPushActive(String id) {
        synchronized (persistedFlights) {
            return pushedIds.contains(id);
        }
    }

    public Set<String> getPushActiveIds() {
        synchronized (persistedFlights) {
            // A copy is returned, so callers cannot change pushedIds.
            return new HashSet<String>(this.pushedIds);
        }
    }

    /**
     * Add an ID to pending push list.
     *
     * @param id       the ID of the flight to add.
     * @param lastSend last send timestamp.
     */
    public void addPendingPushId(String id, long lastSend) {
        synchronized (pushPendingAck) {
            // Putting the same id again overwrites its previous lastSend.
            pushPendingAck.put(id, lastSend);
        }
    }

    public boolean removePendingPushId(String id) {
        synchronized (pushPendingAck) {
            // Returns true only if the id was pending.
            return pushPendingAck.remove(id) != null;
        }
    }

    public Map<String, Long> getPendingPushs() {
        synchronized (pushPendingAck) {
            Map<String, Long> result = new HashMap<String, Long>(pushPendingAck);
            return Collections.unmodifiableMap(result);
        }
    }

}
