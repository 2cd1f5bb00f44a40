/*
 * Loads arrival and departure flights over HTTP from the search URL in the app's settings, parses
 * the JSON answer into flight objects and merges them with the instances already known, so each
 * flight id keeps one object that is updated in place. For each type it keeps the list last loaded
 * around a fixed start time; the later and earlier calls extend that list and return a FlightList
 * with day sections in Munich time. A FlightHolder keeps the My MUC flights and searches, push
 * flags and pending subscriptions; it is stored Base64-encoded in a private preferences file and
 * written again after each change. Observers of a type are told on the main thread after a reload,
 * loading listeners are told around every request, and the reload alarm is set again when a
 * provider is built. The provider's own lock guards the holder, the known flights and the loading
 * count, while the lists per type have their own lock.
 */
package de.quavitec.fmg.mucapp.provider;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import de.quavitec.fmg.mucapp.GcmContract;
import de.quavitec.fmg.mucapp.GlobalSettings;
import de.quavitec.fmg.mucapp.NotifyManager;
import de.quavitec.fmg.mucapp.model.ArrivalFlightImpl;
import de.quavitec.fmg.mucapp.model.DepartureFlightImpl;
import de.quavitec.fmg.mucapp.model.Flight;
import de.quavitec.fmg.mucapp.model.FlightHolder;
import de.quavitec.fmg.mucapp.model.FlightImpl;
import de.quavitec.fmg.mucapp.model.FlightSearchParams;
import de.quavitec.fmg.mucapp.service.FlightReloadService;
import de.quavitec.fmg.mucapp.service.MucService;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton implementation of {@link FlightProvider}: flights are asked from the flights search URL
 * of the settings; the flights and searches of "My MUC" and the flights with push notifications are
 * kept in a {@link FlightHolder}.
 * <p/>
 * Query: {@code <flightsSearchURL>?type=A|D} and {@code id}, {@code from}, {@code to}, {@code day},
 * {@code search}, {@code amount}; answer: {@code {"flights":[{"fnr":..,"stt":..}]}} with the keys
 * read in {@link #parseFlight(Type, JSONObject, DateFormat)}. Times are "yyyyMMddHHmm" in Munich time.
 */
public class FlightProviderImpl implements FlightProvider {

    private static final String TAG = FlightProviderImpl.class.getCanonicalName();

    /**
     * Preferences file that holds only the serialized holder; the app settings are read from
     * another file.
     */
    private static final String PREF_DATASTORE_NAME = "de.quavitec.fmg.mucapp.preferences.flightProvider";
    private static final String PREF_HOLDER_KEY = "flightHolder";

    /** Reload interval of the flights in seconds if the settings name none. */
    private static final int DEFAULT_UPDATE_FLIGHTS_INTERVALL = 300;

    /**
     * A weak reference lets the provider be collected when no caller holds it; getInstance then
     * builds a new one, which reads the holder from preferences again.
     */
    private static WeakReference<FlightProviderImpl> instance = null;

    /**
     * The application context is kept, not the caller's, so the provider does not hold on to an
     * activity.
     */
    private final Context mContext;
    private final SharedPreferences mPref;
    /**
     * App settings: the flights search URL, the reload interval in seconds and the search day
     * range written by parseAndReplaceSearchMinMax.
     */
    private final SharedPreferences mSettings;
    /**
     * Never null once the constructor ends; it is changed only while the provider's lock is held,
     * and each change is followed by saveHolderLogged.
     */
    private FlightHolder mDataHolder;

    /**
     * Filled for every type in the constructor, so get never returns null here.
     */
    private final Map<Type, TypeObservable> mObservables = new EnumMap<Type, TypeObservable>(Type.class);
    /**
     * A copy-on-write list lets setLoading walk the listeners without a lock while other threads
     * add or remove them.
     */
    private final List<OnFlightLoadingListener> mLoadingListeners = new CopyOnWriteArrayList<OnFlightLoadingListener>();
    /**
     * Number of requests running at once; it rises in setLoading(true) and falls in
     * setLoading(false).
     */
    private int mLoadingCount = 0;
    /**
     * Used to post observer notifications to the main thread, since doReload may run on a
     * background thread.
     */
    private final Handler mMainHandler;

    /** The flight list last loaded per type. */
    private final Map<Type, LoadedList> mLists = new EnumMap<Type, LoadedList>(Type.class);

    /** Every flight loaded so far, by id. */
    private final Map<String, Flight> mKnownFlights = new HashMap<String, Flight>();

    /** Observable of one flight type; tells its observers on the main thread. */
    private static class TypeObservable extends Observable {
        /**
         * Observable only notifies when its changed flag is set, and notifyObservers clears it
         * again, so each call reaches the observers once.
         */
        void changed() {
            setChanged();
            notifyObservers();
        }
    }

    /** Flights of a list: the earlier ones before and the later ones from its start. */
    private static class LoadedList {
        /**
         * Start of the list, fixed when the list is made; later loads ask from it and earlier
         * loads ask up to it.
         */
        final Date from;
        /**
         * Empty immutable lists, so toFlightList works before either part has been loaded; each
         * load replaces a part whole rather than adding to it.
         */
        List<Flight> earlier = Collections.emptyList();
        List<Flight> later = Collections.emptyList();

        LoadedList(Date from) {
            this.from = from;
        }

        /**
         * Earlier flights come first, so the count of earlier flights is also the position of the
         * first flight from the start: 3 earlier and 5 later flights give 8 flights with count 3,
         * and position 3 is the first later one.
         */
        FlightList toFlightList() {
            List<Flight> flights = new ArrayList<Flight>(earlier.size() + later.size());
            flights.addAll(earlier);
            flights.addAll(later);
            return new FlightListImpl(flights, earlier.size(), new Date());
        }
    }

    /** Flights with their day sections (days in Munich time). */
    private static class FlightListImpl implements FlightList {
        private final List<Flight> flights;
        private final int countEarlier;
        private final Date loadTime;
        /**
         * Distinct days in the order they first appear; dayIndex holds, for each flight position,
         * the index of its day here.
         */
        private final Date[] dates;
        private final int[] dayIndex;

        /**
         * The flights must come in time order, as load returns them, since a day is added only
         * when it differs from the day just before.
         */
        FlightListImpl(List<Flight> flights, int countEarlier, Date loadTime) {
            this.flights = Collections.unmodifiableList(flights);
            this.countEarlier = countEarlier;
            this.loadTime = loadTime;
            List<Date> days = new ArrayList<Date>();
            dayIndex = new int[flights.size()];
            // A Munich calendar makes day boundaries follow Munich local time, not the device's
            // zone.
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(GlobalSettings.MUNICH_TIMEZONE));
            for (int i = 0; i < dayIndex.length; i++) {
                cal.setTime(flights.get(i).getStt());
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                Date day = cal.getTime();
                // Example: departures at 23:50 on one day and at 00:10 and 06:00 on the next give
                // dates with two days and dayIndex [0, 1, 1].
                if (days.isEmpty() || !days.get(days.size() - 1).equals(day)) {
                    days.add(day);
                }
                dayIndex[i] = days.size() - 1;
            }
            dates = days.toArray(new Date[days.size()]);
        }

        @Override
        public List<Flight> getFlights() {
            return flights;
        }

        @Override
        public int getCountEarlierFlights() {
            return countEarlier;
        }

        @Override
        public Date[] getDates() {
            return dates;
        }

        @Override
        public int getPositionForDaySection(int daySection) {
            // Returns the first position whose day index is at least the section: with dayIndex
            // [0, 1, 1], section 1 gives 1; a section past the last day gives the last position,
            // 2, and an empty list gives 0.
            for (int i = 0; i < dayIndex.length; i++) {
                if (dayIndex[i] >= daySection) {
                    return i;
                }
            }
            return Math.max(0, dayIndex.length - 1);
        }

        @Override
        public int getDayIndexForPosition(int position) {
            // Positions outside the list give -1 rather than throwing.
            return position >= 0 && position < dayIndex.length ? dayIndex[position] : -1;
        }

        @Override
        public Date getLoadTime() {
            return loadTime;
        }
    }

    /**
     * Builds a provider when none was made yet or the earlier one was collected; the static lock
     * keeps two threads from building two.
     */
    public static synchronized FlightProviderImpl getInstance(Context context) {
        if (instance == null) {
            instance = new WeakReference<FlightProviderImpl>(new FlightProviderImpl(context));
        }
        FlightProviderImpl provider = instance.get();
        if (provider == null) {
            provider = new FlightProviderImpl(context);
            instance = new WeakReference<FlightProviderImpl>(provider);
        }
        return provider;
    }

    private FlightProviderImpl(Context context) {
        // The settings file name is fixed here, while the holder uses PREF_DATASTORE_NAME.
        mContext = context.getApplicationContext();
        mPref = mContext.getSharedPreferences(PREF_DATASTORE_NAME, Context.MODE_PRIVATE);
        mSettings = mContext.getSharedPreferences("de.quavitec.fmg.mucapp.preferences", Context.MODE_PRIVATE);
        mMainHandler = new Handler(Looper.getMainLooper());
        // Observables are created before anything else may add observers.
        for (Type type : Type.values()) {
            mObservables.put(type, new TypeObservable());
        }
        // If nothing is stored or reading fails, the holder stays null and an empty one is made
        // instead.
        loadHolder();
        if (mDataHolder == null) {
            mDataHolder = new FlightHolder();
        }
        // Each new provider sets the reload alarm again.
        reschedule();
    }

    /**
     * @param id flight id
     * @return type of the flight with that id, {@code null} for an unknown form
     */
    public static Type getFlightTypeOfId(String id) {
        // Ids begin with the arrival/departure flag followed by "/", the same form
        // parsePushedFlight builds from a push payload.
        if (id != null) {
            if (id.startsWith("A/")) {
                return Type.LANDING_FLIGHTS;
            } else if (id.startsWith("D/")) {
                return Type.STARTING_FLIGHTS;
            }
        }
        return null;
    }

    @Override
    public void addObserver(Type type, Observer observer) {
        mObservables.get(type).addObserver(observer);
    }

    @Override
    public void removeObserver(Type type, Observer observer) {
        mObservables.get(type).deleteObserver(observer);
    }

    @Override
    public void addOnFlightLoadingListener(OnFlightLoadingListener listener) {
        mLoadingListeners.add(listener);
    }

    @Override
    public void removeOnFlightLoadingListener(OnFlightLoadingListener listener) {
        mLoadingListeners.remove(listener);
    }

    @Override
    public synchronized boolean getLoadingState() {
        // Reads the count under the same lock setLoading changes it with.
        return mLoadingCount > 0;
    }

    @Override
    public FlightList getXFlightsFromNow(Type type, int flightCount, boolean asDays) {
        // A fresh list starting now; with asDays the end is midnight in Munich plus flightCount
        // days, otherwise flightCount is sent as the amount. Example: at 15:30 with flightCount 2
        // the "to" value is 00:00 two days later.
        DateFormat format = createDateFormat();
        LoadedList list = new LoadedList(new Date());
        String params = "&from=" + format.format(list.from);
        if (asDays) {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(GlobalSettings.MUNICH_TIMEZONE));
            cal.setTime(list.from);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.add(Calendar.DAY_OF_MONTH, flightCount);
            params += "&to=" + format.format(cal.getTime());
        } else {
            params += "&amount=" + flightCount;
        }
        // The request runs outside any lock; on failure null is returned and the list stored for
        // the type stays as it was.
        List<Flight> flights = load(type, params);
        if (flights == null) {
            return null;
        }
        // The new list replaces the stored one, so later and earlier calls for this type start
        // from its start time.
        synchronized (mLists) {
            list.later = flights;
            mLists.put(type, list);
            return list.toFlightList();
        }
    }

    @Override
    public FlightList getLaterFlights(Type type, int backwardDays, int loadDays) throws NoMoreFlightsException {
        // Asks from the list's start for backwardDays + loadDays flights as an amount and replaces
        // the later part. Example: 10 and 20 send amount 30; if 10 or fewer come back,
        // NoMoreFlightsException is thrown and the list is left unchanged.
        LoadedList list = getLoadedList(type);
        List<Flight> flights = load(type, "&from=" + createDateFormat().format(list.from)
                + "&amount=" + (backwardDays + loadDays));
        if (flights == null) {
            return null;
        }
        if (flights.size() <= backwardDays) {
            throw new NoMoreFlightsException(type, false);
        }
        synchronized (mLists) {
            list.later = flights;
            return list.toFlightList();
        }
    }

    @Override
    public FlightList getEarlierFlights(Type type, int backwardDays, int loadDays) throws NoMoreFlightsException {
        // Same as getLaterFlights, but asks up to the list's start and replaces the earlier part;
        // the later part is kept.
        LoadedList list = getLoadedList(type);
        List<Flight> flights = load(type, "&to=" + createDateFormat().format(list.from)
                + "&amount=" + (backwardDays + loadDays));
        if (flights == null) {
            return null;
        }
        if (flights.size() <= backwardDays) {
            throw new NoMoreFlightsException(type, true);
        }
        synchronized (mLists) {
            list.earlier = flights;
            return list.toFlightList();
        }
    }

    /**
     * A list starting now is made when none exists for the type, so later and earlier calls work
     * before getXFlightsFromNow.
     */
    private LoadedList getLoadedList(Type type) {
        synchronized (mLists) {
            LoadedList list = mLists.get(type);
            if (list == null) {
                list = new LoadedList(new Date());
                mLists.put(type, list);
            }
            return list;
        }
    }

    @Override
    public FlightList searchFlights(Type type, String searchTerm, Date day, int maxAmount) {
        // A blank search term gives an empty list with no request.
        if (searchTerm == null || searchTerm.trim().length() == 0) {
            return new FlightListImpl(new ArrayList<Flight>(0), 0, new Date());
        }
        // The day is sent as "yyyyMMdd" in Munich time; the trimmed term is URI-encoded so spaces
        // and symbols keep the query intact.
        DateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.GERMANY);
        dayFormat.setTimeZone(TimeZone.getTimeZone(GlobalSettings.MUNICH_TIMEZONE));
        List<Flight> flights = load(type, "&day=" + dayFormat.format(day)
                + "&search=" + Uri.encode(searchTerm.trim()) + "&amount=" + maxAmount);
        // A search list has no earlier part; null means the request failed.
        return flights == null ? null : new FlightListImpl(flights, 0, new Date());
    }

    @Override
    public synchronized Flight getFlightById(String id) {
        // The holder's persisted instance comes first, then any flight loaded since the provider
        // was built.
        Flight flight = mDataHolder.getPersistedFlightsMap().get(id);
        if (flight == null) {
            flight = mKnownFlights.get(id);
        }
        return flight;
    }

    @Override
    public boolean reloadFlight(String id) {
        // Ids of unknown form are not sent to the server.
        Type type = getFlightTypeOfId(id);
        if (type == null) {
            Log.w(TAG, "Invalid flight id=" + id);
            return false;
        }
        // Loading by id runs the result through merge, so the known instance is updated; true only
        // if the server returned at least one flight.
        List<Flight> flights = load(type, "&id=" + Uri.encode(id));
        return flights != null && !flights.isEmpty();
    }

    @Override
    public boolean reloadPersistedFlights() {
        boolean success = true;
        // Each persisted flight is loaded by its id; a failure marks the whole reload as failed
        // but the rest are still loaded.
        for (Flight flight : mDataHolder.getPersistedFlights()) {
            String id = flight.getId();
            if (load(getFlightTypeOfId(id), "&id=" + Uri.encode(id)) == null) {
                success = false;
            }
        }
        // The reload time is stored only when every flight loaded, so a failed reload is due again
        // at the next doReload.
        if (success) {
            synchronized (this) {
                mDataHolder.setPersistedLastReload(System.currentTimeMillis());
                saveHolderLogged();
            }
        }
        return success;
    }

    /**
     * Reloads the flights kept for "My MUC" and push notifications, if {@code full} or when the
     * last reload is older than the flights update interval, and lets the observed flight lists
     * load again.
     *
     * @param full reload even if the last reload is recent
     * @return {@code true} on success, {@code false} on error
     */
    public boolean doReload(boolean full) {
        // The interval is stored in seconds and turned into milliseconds: the default 300 gives
        // 300000.
        long interval = mSettings.getInt("updateFlightsIntervall", DEFAULT_UPDATE_FLIGHTS_INTERVALL) * 1000L;
        boolean success = true;
        // Runs when forced or when the last successful reload is at least one interval old.
        if (full || System.currentTimeMillis() >= mDataHolder.getPersistedLastReload() + interval) {
            success = reloadPersistedFlights();
            // Every type's observers are told, even if the reload failed, by posts that run later
            // on the main thread.
            for (final Type type : Type.values()) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mObservables.get(type).changed();
                    }
                });
            }
        }
        return success;
    }

    /**
     * Sets the alarm for the next scheduled reload of {@link FlightReloadService}, after the flights
     * update interval of the settings.
     */
    public void reschedule() {
        // Same interval as doReload, so a scheduled reload normally finds the data due.
        long interval = mSettings.getInt("updateFlightsIntervall", DEFAULT_UPDATE_FLIGHTS_INTERVALL) * 1000L;
        Intent intent = new Intent(mContext, FlightReloadService.class);
        intent.setAction(FlightReloadService.ACTION_RELOAD_SCHEDULED);
        // The same service, action and request code give a matching PendingIntent each time, so
        // setting the alarm replaces the one set before.
        PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, intent, 0);
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Date alarm = new Date(System.currentTimeMillis() + interval);
        // An RTC alarm goes off at wall-clock time and does not wake a sleeping device.
        am.set(AlarmManager.RTC, alarm.getTime(), pendingIntent);
        Log.d(TAG, "Scheduled flight reload for " + alarm);
    }

    @Override
    public List<Flight> getMyMucFlights() {
        return mDataHolder.getOrderedMyMucFlights();
    }

    @Override
    public boolean changeMyMuc(String id, boolean enabled) {
        // An unknown id changes nothing; the current state is returned either way.
        Flight flight = getFlightById(id);
        synchronized (this) {
            if (flight != null) {
                mDataHolder.changeAddedToMyMuc(flight, enabled);
                saveHolderLogged();
            }
            // Returns the state after the change so the caller can see whether it took effect.
            return mDataHolder.isAddedToMyMuc(id);
        }
    }

    @Override
    public synchronized boolean reorderMyMuc(List<String> ids) {
        mDataHolder.reorderMyMuc(ids);
        // The result tells whether the new order was saved.
        return saveHolderLogged();
    }

    @Override
    public List<FlightSearchParams> getMyMucSearches() {
        return mDataHolder.getOrderedMyMucSearches();
    }

    @Override
    public boolean isAddedFlightSearch(FlightSearchParams search) {
        return mDataHolder.isAddedFlightSearch(search);
    }

    @Override
    public boolean isAddedMyMuc(String id) {
        return mDataHolder.isAddedToMyMuc(id);
    }

    @Override
    public synchronized boolean changeMyMucSearch(FlightSearchParams search, boolean enabled) {
        mDataHolder.changeFlightParamsMyMuc(search, enabled);
        return saveHolderLogged();
    }

    @Override
    public synchronized boolean reorderMyMucSearch(List<FlightSearchParams> search) {
        mDataHolder.reorderMyMucSearch(search);
        return saveHolderLogged();
    }

    @Override
    public boolean isPushNotified(String flightId) {
        return mDataHolder.isPushActive(flightId);
    }

    /**
     * Changes the push flag and sends the (un)subscription through {@link MucService}.
     */
    @Override
    public boolean changePushNotify(String flightId, boolean isNotifyOn) {
        // Only known flights can get a push flag, since the holder keeps the flight object.
        Flight flight = getFlightById(flightId);
        if (flight == null) {
            Log.w(TAG, "Push flag of unknown flight=" + flightId + " not changed");
            return false;
        }
        synchronized (this) {
            mDataHolder.changePushNotify(flight, isNotifyOn);
            // Switching off also drops any pending subscription record of the flight.
            if (!isNotifyOn) {
                mDataHolder.removePendingPushId(flightId);
            }
            // The service is started only after the holder was saved.
            if (!saveHolderLogged()) {
                return false;
            }
        }
        // MucService sends the subscribe or unsubscribe request for the flight id.
        Intent intent = new Intent(mContext, MucService.class);
        intent.setAction(isNotifyOn ? MucService.ACTION_GCM_UP_FLIGHT_SUBSCRIPE
                : MucService.ACTION_GCM_UP_FLIGHT_UNSUBSCRIPE);
        intent.putExtra(MucService.EXTRA_FLIGHT_ID, flightId);
        mContext.startService(intent);
        return true;
    }

    /**
     * @return subscriptions sent and not acknowledged yet: flight id and time sent
     */
    public Map<String, Long> getPendingPushs() {
        // Read without the provider's lock.
        return mDataHolder.getPendingPushs();
    }

    /**
     * Records when a subscription was sent and saves at once, so the record outlasts the process.
     */
    public synchronized void setPendingPush(String flightId, long sentAt) {
        mDataHolder.addPendingPushId(flightId, sentAt);
        saveHolderLogged();
    }

    /**
     * Ends a pending subscription; a failed one switches the push flag of the flight off.
     *
     * @param flightId flight id
     * @param success  {@code true} if the subscription was acknowledged
     */
    public void removePendingPush(String flightId, boolean success) {
        // Looked up before the lock is taken; getFlightById takes the same lock on its own.
        Flight flight = getFlightById(flightId);
        synchronized (this) {
            mDataHolder.removePendingPushId(flightId);
            if (!success && flight != null) {
                // still known for the failure notification when the holder lets it go
                mKnownFlights.put(flightId, flight);
                // A failed subscription leaves the flight without a push flag.
                mDataHolder.changePushNotify(flight, false);
            }
            saveHolderLogged();
        }
    }

    /**
     * Takes the values of a flight push (keys of {@link GcmContract}) into the known flight; a
     * wake-up push reloads the flight and raises the wake-up notification.
     *
     * @param data push payload
     */
    public void parsePushedFlight(Bundle data) {
        // The id is flag, scheduled time and flight number joined by "/", the form
        // getFlightTypeOfId checks.
        String id = data.getString(GcmContract.KEY_ADFLAG) + "/" + data.getString(GcmContract.KEY_STT)
                + "/" + data.getString(GcmContract.KEY_FNR);
        // A wake-up push reloads the flight; exists is false when the server no longer returns it,
        // and the notification is still raised for the known flight.
        if (Boolean.parseBoolean(data.getString(GcmContract.KEY_WAKEUP))) {
            boolean exists = reloadFlight(id);
            Flight flight = getFlightById(id);
            if (flight != null) {
                new NotifyManager(mContext).createFlightWakeUpNotification(flight, exists);
            } else {
                Log.w(TAG, "Wake-up push for unknown flight=" + id);
            }
            return;
        }
        Flight flight = getFlightById(id);
        if (flight == null) {
            Log.w(TAG, "Push for unknown flight=" + id);
            return;
        }
        try {
            // Keys missing from the payload keep the flight's current values.
            Date ett = data.containsKey(GcmContract.KEY_ETT)
                    ? parseDate(createDateFormat(), data.getString(GcmContract.KEY_ETT)) : flight.getEtt();
            String terminal = data.containsKey(GcmContract.KEY_TERMINAL)
                    ? data.getString(GcmContract.KEY_TERMINAL) : flight.getTerminal();
            String gate = data.containsKey(GcmContract.KEY_GATE)
                    ? data.getString(GcmContract.KEY_GATE) : flight.getGate();
            int saa = data.containsKey(GcmContract.KEY_SAA)
                    ? Integer.parseInt(data.getString(GcmContract.KEY_SAA)) : flight.getSaa();
            // The timestamp is sent in seconds: 90 becomes 90000 milliseconds; without it the
            // current time is used.
            Date ts = data.containsKey(GcmContract.KEY_TS)
                    ? new Date(Long.parseLong(data.getString(GcmContract.KEY_TS)) * 1000L) : new Date();
            // A notify manager is passed only for flights with push active, so other flights
            // update silently.
            NotifyManager notifyManager = isPushNotified(id) ? new NotifyManager(mContext) : null;
            synchronized (this) {
                // Scheduled time and status are passed unchanged; the holder is saved only when
                // partialUpdate reports a change.
                if (flight.partialUpdate(mContext, notifyManager, flight.getStt(), ett, terminal, gate, saa,
                        flight.getStatus(), ts)) {
                    saveHolderLogged();
                }
            }
        } catch (ParseException e) {
            // Only an unreadable estimated time is caught here.
            Log.e(TAG, "Invalid time in push for flight=" + id, e);
        }
    }

    /**
     * Stores the first and last day of the flight search (keys "searchMin", "searchMax") as
     * milliseconds in the app's preferences.
     *
     * @param json {"searchMin":"yyyyMMddHHmm","searchMax":"yyyyMMddHHmm"}
     * @return {@code true} if stored
     */
    public boolean parseAndReplaceSearchMinMax(JSONObject json) {
        // Any failure, a missing key or an unreadable time, is logged and gives false without
        // storing.
        try {
            DateFormat format = createDateFormat();
            long min = format.parse(json.getString("searchMin")).getTime();
            long max = format.parse(json.getString("searchMax")).getTime();
            // Both values are written in one commit, so either both or neither change.
            mSettings.edit().putLong("searchMin", min).putLong("searchMax", max).commit();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Could not parse search min/max!", e);
            return false;
        }
    }

    /**
     * Asks the server for flights of a type and takes them into the known flights; the loading
     * listeners are told before and after.
     *
     * @param type   flight type
     * @param params further query parameters, each starting with "&"
     * @return flights in time order, {@code null} on error
     */
    private List<Flight> load(Type type, String params) {
        // Without a URL null is returned before the loading count is touched.
        String urlString = mSettings.getString("flightsSearchURL", null);
        if (TextUtils.isEmpty(urlString)) {
            Log.w(TAG, "No URL for flights available!");
            return null;
        }
        // The count rises before the request and falls in the finally block, so every path,
        // failures included, lowers it again.
        setLoading(true);
        HttpURLConnection con = null;
        BufferedReader reader = null;
        try {
            // "?" starts the query unless the URL has one already; landing flights send type A,
            // any other type D. A URL without "?" and params "&amount=5" ends in
            // "?type=A&amount=5".
            URL url = new URL(urlString + (urlString.contains("?") ? "&" : "?") + "type="
                    + (type == Type.LANDING_FLIGHTS ? "A" : "D") + params);
            con = (HttpURLConnection) url.openConnection();
            con.setReadTimeout(GlobalSettings.NET_TIMEOUT_READ);
            con.setConnectTimeout(GlobalSettings.NET_TIMEOUT_CONNECT);
            con.connect();
            int responseCode = con.getResponseCode();
            // If the connection ended on another host after a redirect, such as a network sign-on
            // page, the answer is treated as an error.
            if (!con.getURL().getHost().equals(url.getHost())) {
                throw new IOException("Network Sign-On or other strange redirect");
            }
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("Unexpected status code=" + responseCode);
            }
            // The answer must be an object with a "flights" array.
            reader = new BufferedReader(new InputStreamReader(con.getInputStream(), GlobalSettings.JSON_ENCODING));
            JSONArray array = MucService.stream2Json(reader).getJSONArray("flights");
            DateFormat format = createDateFormat();
            List<Flight> flights = new ArrayList<Flight>(array.length());
            // One unreadable entry makes parseFlight throw, which fails the whole load.
            for (int i = 0; i < array.length(); i++) {
                flights.add(parseFlight(type, array.getJSONObject(i), format));
            }
            return merge(flights);
        } catch (Exception e) {
            Log.e(TAG, "Could not load flights for type=" + type + params, e);
            return null;
        } finally {
            if (reader != null) {
                // A failure while closing is ignored; the flights are already read.
                try { reader.close(); } catch (Exception e) { }
            }
            if (con != null) {
                con.disconnect();
            }
            setLoading(false);
        }
    }

    /**
     * Replaces loaded flights by the instances already known, updated to the loaded values
     * (flights with push notifications report their changes).
     */
    private synchronized List<Flight> merge(List<Flight> loaded) {
        // Runs under the provider's lock, since it reads and writes the holder's flights and the
        // known flights.
        Map<String, Flight> persisted = mDataHolder.getPersistedFlightsMap();
        boolean persistedChanged = false;
        List<Flight> result = new ArrayList<Flight>(loaded.size());
        for (Flight flight : loaded) {
            String id = flight.getId();
            // Persisted instances come before other known ones so the holder's objects get the new
            // values.
            Flight known = persisted.get(id);
            if (known == null) {
                known = mKnownFlights.get(id);
            }
            // A flight not seen before is kept as loaded; a known one gets the loaded values and
            // stays the instance handed out.
            if (known == null) {
                known = flight;
            } else {
                // Only push-active flights get a notify manager, so only they report their
                // changes.
                NotifyManager notifyManager = mDataHolder.isPushActive(id) ? new NotifyManager(mContext) : null;
                // The holder is saved once at the end, and only if a persisted flight changed.
                if (known.updateTo(mContext, flight, notifyManager) && persisted.containsKey(id)) {
                    persistedChanged = true;
                }
            }
            // Each id maps to one instance from now on, used by getFlightById and later merges.
            mKnownFlights.put(id, known);
            result.add(known);
        }
        if (persistedChanged) {
            saveHolderLogged();
        }
        return result;
    }

    private static Flight parseFlight(Type type, JSONObject json, DateFormat format) throws Exception {
        // Flight number and scheduled time are required and throw when missing; the other values
        // are optional.
        String fnr = json.getString("fnr");
        Date stt = format.parse(json.getString("stt"));
        Date ett = parseDate(format, json.optString("ett"));
        Date remoteTime = parseDate(format, json.optString("remoteTime"));
        Date ts = parseDate(format, json.optString("ts"));
        // A missing "saa" gives 0.
        int saa = json.optInt("saa");
        // Landing flights become arrivals; every other type becomes a departure.
        if (type == Type.LANDING_FLIGHTS) {
            return new ArrivalFlightImpl(fnr, opt(json, "route"), opt(json, "airport"), stt, ett, remoteTime,
                    saa, opt(json, "status"), opt(json, "terminal"), opt(json, "gate"), opt(json, "aircraft"),
                    opt(json, "country"), opt(json, "iata"), opt(json, "airline"), opt(json, "airlineIata"), ts);
        }
        return new DepartureFlightImpl(fnr, opt(json, "route"), opt(json, "airport"), stt, ett, remoteTime,
                saa, opt(json, "status"), opt(json, "terminal"), opt(json, "gate"), opt(json, "aircraft"),
                opt(json, "country"), opt(json, "iata"), opt(json, "airline"), opt(json, "airlineIata"), ts);
    }

    /** @return the value, {@code null} if missing or empty */
    private static String opt(JSONObject json, String key) {
        // org.json returns an empty string for a missing key, which is turned into null here.
        String value = json.optString(key);
        return TextUtils.isEmpty(value) ? null : value;
    }

    private static Date parseDate(DateFormat format, String value) throws ParseException {
        // Empty or missing times give null instead of a parse error.
        return TextUtils.isEmpty(value) ? null : format.parse(value);
    }

    private static DateFormat createDateFormat() {
        // A new format on each call, since SimpleDateFormat is not thread-safe and loads run on
        // several threads.
        DateFormat format = new SimpleDateFormat(FlightImpl.ID_DATE_PATTERN, Locale.GERMANY);
        format.setTimeZone(TimeZone.getTimeZone(GlobalSettings.MUNICH_TIMEZONE));
        return format;
    }

    private void setLoading(boolean start) {
        // Only the count is changed under the lock; listeners are told outside it, on the calling
        // thread.
        synchronized (this) {
            mLoadingCount += start ? 1 : -1;
        }
        for (OnFlightLoadingListener listener : mLoadingListeners) {
            if (start) {
                listener.onStartFlightLoading();
            } else {
                listener.onFlightLoadingFinished();
            }
        }
    }

    /**
     * Loads the flight holder from the persistent data storage.
     */
    private synchronized void loadHolder() {
        // Without a stored value the holder stays as it was.
        String encoded = mPref.getString(PREF_HOLDER_KEY, null);
        if (encoded != null) {
            try {
                byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
                ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
                Object o = ois.readObject();
                ois.close();
                // Anything other than a FlightHolder is rejected; the exception is caught below
                // and the holder is left unchanged.
                if (FlightHolder.class.isAssignableFrom(o.getClass())) {
                    mDataHolder = (FlightHolder) o;
                } else {
                    throw new RuntimeException("Unexpected class type!");
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception during loading flight data holder", e);
            }
        }
    }

    /**
     * Saves the flight holder to the persistent data storage.
     *
     * @return {@code true} on success
     */
    private synchronized boolean saveHolderLogged() {
        // The whole holder is written each time, serialized and Base64-encoded into one
        // preferences string.
        try {
            ByteArrayOutputStream baOut = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baOut);
            oos.writeObject(mDataHolder);
            oos.close();
            mPref.edit().putString(PREF_HOLDER_KEY, Base64.encodeToString(baOut.toByteArray(), Base64.NO_WRAP)).commit();
            Log.d(TAG, "Commit: Saved flight data holder");
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Exception during saving flight data holder!", e);
            return false;
        }
    }
}
