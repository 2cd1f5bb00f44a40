/*
 * Shows one flight: a loader fetches it by id off the main thread, and its arrival starts a second
 * loader for the weather at the flight's remote airport. The loaded flight is observed, so
 * changes, such as those from a reload through FlightReloadService, redraw the details. Loaders
 * and the observer can outlive the fragment's view, so each UI update first checks mViewCreated;
 * onViewCreated draws whatever was loaded earlier. The menu's items follow the provider's "My MUC"
 * and push state for the flight and are refreshed after every change. Sharing builds its text
 * through the sharing text provider.
 */
package de.quavitec.fmg.mucapp.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.model.ArrivalFlight;
import de.quavitec.fmg.mucapp.model.DepartureFlight;
import de.quavitec.fmg.mucapp.model.Flight;
import de.quavitec.fmg.mucapp.model.WeatherInfo;
import de.quavitec.fmg.mucapp.provider.FlightProvider;
import de.quavitec.fmg.mucapp.provider.FlightProviderImpl;
import de.quavitec.fmg.mucapp.provider.OnFlightLoadingListener;
import de.quavitec.fmg.mucapp.provider.SharingTextProvider;
import de.quavitec.fmg.mucapp.provider.SharingTextProviderImpl;
import de.quavitec.fmg.mucapp.provider.WeatherInfoProviderImpl;
import de.quavitec.fmg.mucapp.service.FlightReloadService;
import de.quavitec.fmg.mucapp.ui.util.BetterAsyncTaskLoader;

import java.text.DateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;

/**
 * Shows all details of a flight with the weather at its remote airport. Offers to add the flight
 * to "My MUC" or remove it, to switch its push notifications on or off and to share it (the items
 * of the flightdetails menu).
 */
public class FlightDetailsFragment extends Fragment {

    /**
     * Distinct ids in this fragment's LoaderManager let the flight and weather loads run and
     * restart independently.
     */
    private static final int LOADER_FLIGHT = 1;
    private static final int LOADER_WEATHER = 2;
    private static final String BUNDLE_FLIGHT_ID = "bundleFlightId";
    private static final String BUNDLE_IATA = "bundleIata";

    private FlightProvider mProvider;
    private String mFlightId;
    private Flight mFlight;
    /**
     * True only between onViewCreated and onDestroyView; the views held in the fields below may be
     * used only while it is set.
     */
    private boolean mViewCreated = false;
    /**
     * Bound to the looper of the thread that creates the fragment, so runnables posted by the
     * observer run on that thread.
     */
    private final Handler mHandler = new Handler();

    private DateFormat mDateFormat;
    private DateFormat mTimeFormat;

    private TextView mEmptyText;
    private View mContentView;
    private TextView mHeadline;
    private LinearLayout mRows;
    private TextView mWeather;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        mProvider = FlightProviderImpl.getInstance(getActivity());

        // Same zone as the search screen, so times read as Munich times whatever the device's
        // zone.
        TimeZone munichTz = TimeZone.getTimeZone("Europe/Berlin");
        mDateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
        mDateFormat.setTimeZone(munichTz);
        mTimeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
        mTimeFormat.setTimeZone(munichTz);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_flight_details, container, false);
        mEmptyText = (TextView) root.findViewById(R.id.flightEmpty);
        mContentView = root.findViewById(R.id.flightContent);
        mHeadline = (TextView) root.findViewById(R.id.flightHeadline);
        mRows = (LinearLayout) root.findViewById(R.id.flightRows);
        mWeather = (TextView) root.findViewById(R.id.flightWeather);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mViewCreated = true;
        // Draws the flight if it was loaded before the view existed, or the empty text if not.
        showFlight();
    }

    @Override
    public void onDestroyView() {
        // Cleared before the views go away, so callbacks that come later skip drawing.
        mViewCreated = false;
        super.onDestroyView();
    }

    /**
     * Loads the flight with the given id and shows it.
     *
     * @param id the flight id
     */
    public void displayFlight(String id) {
        mFlightId = id;
        Bundle args = new Bundle();
        args.putString(BUNDLE_FLIGHT_ID, id);
        // restartLoader drops any earlier flight load for this fragment, so only the last
        // requested id is delivered. forceLoad starts the background load at once.
        Loader<Flight> loader = getLoaderManager().restartLoader(LOADER_FLIGHT, args, mFlightCallbacks);
        loader.forceLoad();
    }

    @Override
    public void onDestroy() {
        // Detaches from the flight so it no longer refers to this fragment.
        if (mFlight != null) {
            mFlight.removeObserver(mFlightObserver);
        }
        super.onDestroy();
    }

    /**
     * Reloads the shown flight through {@link FlightReloadService}; the changed flight shows itself again.
     *
     * @param listener not called here: the provider tells its loading listeners when the reload starts and ends
     */
    public void reloadData(OnFlightLoadingListener listener) {
        // Before displayFlight has set an id, nothing is reloaded.
        if (mFlightId != null) {
            Intent intent = new Intent(getActivity(), FlightReloadService.class);
            intent.setAction(FlightReloadService.ACTION_SINGLE_FLIGHT);
            intent.putExtra(FlightReloadService.EXTRA_FLIGHT_ID, mFlightId);
            getActivity().startService(intent);
        }
    }

    /**
     * Shows the flight again when it changes; a flight tells its observers on the thread that changed it.
     */
    private final Observer mFlightObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            // The view check runs when the posted task runs, not when the flight changes, since
            // the view may be gone in between.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mViewCreated) {
                        showFlight();
                    }
                }
            });
        }
    };

    /**
     * Show all values of the loaded flight.
     */
    private void showFlight() {
        // Runs even without a flight, so the menu hides the flight items.
        myMucStateChanged();
        if (mFlight == null) {
            mEmptyText.setVisibility(View.VISIBLE);
            mContentView.setVisibility(View.GONE);
            return;
        }
        mEmptyText.setVisibility(View.GONE);
        mContentView.setVisibility(View.VISIBLE);

        mHeadline.setText(mFlight.getFnr());
        // Cleared first so drawing again after a change does not duplicate rows.
        mRows.removeAllViews();
        addRow(R.string.flightdetails_airline, mFlight.getAirlineName());
        // A flight of neither subtype gets no origin or destination row.
        if (mFlight instanceof ArrivalFlight) {
            addRow(R.string.flightdetails_from, ((ArrivalFlight) mFlight).getOrigin());
        } else if (mFlight instanceof DepartureFlight) {
            addRow(R.string.flightdetails_to, ((DepartureFlight) mFlight).getDestination());
        }
        addRow(R.string.flightdetails_via, mFlight.getRoute());
        // The scheduled time shows date and time, the expected time only the time; a missing time
        // gives no row.
        if (mFlight.getStt() != null) {
            addRow(R.string.flightdetails_scheduled,
                    mDateFormat.format(mFlight.getStt()) + " " + mTimeFormat.format(mFlight.getStt()));
        }
        if (mFlight.getEtt() != null) {
            addRow(R.string.flightdetails_expected, mTimeFormat.format(mFlight.getEtt()));
        }
        addRow(R.string.flightdetails_status, mFlight.getStatus());
        addRow(R.string.flightdetails_terminal, mFlight.getTerminal());
        addRow(R.string.flightdetails_gate, mFlight.getGate());
        addRow(R.string.flightdetails_aircraft, mFlight.getAircraft());
    }

    /**
     * Adds a row with label and value to the details, if there is a value.
     */
    private void addRow(int labelRes, String value) {
        // Null or empty values add no row, so rows appear only for fields the flight has.
        if (!TextUtils.isEmpty(value)) {
            View row = getActivity().getLayoutInflater().inflate(R.layout.flight_details_row, mRows, false);
            ((TextView) row.findViewById(R.id.rowLabel)).setText(labelRes);
            ((TextView) row.findViewById(R.id.rowValue)).setText(value);
            mRows.addView(row);
        }
    }

    private void showWeather(List<WeatherInfo> weather) {
        // Null or an empty list hides the weather line; otherwise only the first entry is shown.
        if (weather == null || weather.isEmpty()) {
            mWeather.setVisibility(View.GONE);
        } else {
            WeatherInfo info = weather.get(0);
            // The German description is chosen only when the default locale's language is German;
            // any other language gets the English one.
            String description = Locale.GERMAN.getLanguage().equals(Locale.getDefault().getLanguage())
                    ? info.getDescriptionDE() : info.getDescriptionEN();
            // The temperatures become "min / max" followed by WeatherInfo.UNIT, so a minimum of 3
            // and a maximum of 9 give "3 / 9" plus the unit.
            mWeather.setText(getString(R.string.flightdetails_weather, info.getDegreeMin() + " / "
                    + info.getDegreeMax() + WeatherInfo.UNIT, description));
            mWeather.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Without a flight every item is hidden. Otherwise one of add and remove shows, one of
        // push on and push off, and share.
        boolean show = mFlight != null;
        boolean added = show && mProvider.isAddedMyMuc(mFlight.getId());
        boolean pushing = show && mProvider.isPushNotified(mFlight.getId());
        menu.findItem(R.id.action_myMucAdd).setVisible(show && !added);
        menu.findItem(R.id.action_myMucMinus).setVisible(added);
        menu.findItem(R.id.action_pushOn).setVisible(show && !pushing);
        menu.findItem(R.id.action_pushOff).setVisible(pushing);

        menu.findItem(R.id.action_share).setVisible(show);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        switch (item.getItemId()) {
            case R.id.action_myMucAdd:
                changeMyMuc(true);
                break;
            case R.id.action_myMucMinus:
                changeMyMuc(false);
                break;
            case R.id.action_pushOn:
                changePush(true);
                break;
            case R.id.action_pushOff:
                changePush(false);
                break;
            case R.id.action_share:
                share();
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    private void changeMyMuc(boolean add) {
        if (mFlight != null) {
            // changeMyMuc is read as the resulting "My MUC" state, so success means it equals the
            // request: removing succeeds when false comes back.
            if (mProvider.changeMyMuc(mFlight.getId(), add) != add) {
                Toast.makeText(getActivity(), R.string.my_muc_changeState_failed, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), add ? R.string.my_muc_changeState_added
                        : R.string.my_muc_changeState_removed, Toast.LENGTH_SHORT).show();
            }
        }
        // Refreshed in every case so the menu follows the provider's actual state.
        myMucStateChanged();
    }

    private void changePush(boolean on) {
        if (mFlight != null) {
            // Unlike changeMyMuc, changePushNotify is read as a success flag.
            if (!mProvider.changePushNotify(mFlight.getId(), on)) {
                Toast.makeText(getActivity(), R.string.flightdetails_push_failed, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), on ? R.string.flightdetails_push_on
                        : R.string.flightdetails_push_off, Toast.LENGTH_SHORT).show();
            }
        }
        myMucStateChanged();
    }

    private void myMucStateChanged() {
        // The fragment can be detached, where getActivity gives null, so the refresh is skipped
        // then.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.supportInvalidateOptionsMenu();
        }
    }

    /**
     * Offers the apps that can share the flight's text.
     */
    private void share() {
        if (mFlight != null) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, getShareText());
            startActivity(Intent.createChooser(shareIntent, getText(R.string.share)));
        }
    }

    private String getShareText() {
        // Stays empty if the provider throws, and the share then carries empty text.
        String str = "";
        try {
            SharingTextProvider provider = SharingTextProviderImpl.getInstance(getActivity());
            // A non-empty route picks the text types with a stopover.
            boolean via = !TextUtils.isEmpty(mFlight.getRoute());
            // Any flight that is not an arrival, not only a DepartureFlight, uses the departure
            // texts.
            if (mFlight instanceof ArrivalFlight) {
                str = provider.getFormatedString(via ? SharingTextProvider.Type.FLIGHT_ARRIVAL_VIA
                        : SharingTextProvider.Type.FLIGHT_ARRIVAL, mFlight);
            } else {
                str = provider.getFormatedString(via ? SharingTextProvider.Type.FLIGHT_DEPARTURE_VIA
                        : SharingTextProvider.Type.FLIGHT_DEPARTURE, mFlight);
            }
        } catch (Exception e) {
            Log.e(FlightDetailsFragment.class.getCanonicalName(), "Could not get sharing text for flight!", e);
        }
        return str;
    }

    private final LoaderManager.LoaderCallbacks<Flight> mFlightCallbacks = new LoaderManager.LoaderCallbacks<Flight>() {
        @Override
        public Loader<Flight> onCreateLoader(int id, Bundle args) {
            return new FlightDetailLoader(getActivity(), args.getString(BUNDLE_FLIGHT_ID));
        }

        @Override
        public void onLoadFinished(Loader<Flight> loader, Flight data) {
            // Moves the observer from the old flight to the new one, so only the shown flight
            // redraws the view.
            if (mFlight != null) {
                mFlight.removeObserver(mFlightObserver);
            }
            mFlight = data;
            if (data != null) {
                data.addObserver(mFlightObserver);
            }
            // Without a view, onViewCreated draws the flight later.
            if (mViewCreated) {
                showFlight();
            }
            // A missing flight gets a toast and leaves the weather line as it was. A flight with a
            // remote IATA code starts the weather load; one without hides the weather line.
            if (data == null) {
                Toast.makeText(getActivity(), R.string.no_match, Toast.LENGTH_LONG).show();
            } else if (!TextUtils.isEmpty(data.getRemoteIata())) {
                Bundle args = new Bundle();
                args.putString(BUNDLE_IATA, data.getRemoteIata());
                Loader<List<WeatherInfo>> weatherLoader =
                        getLoaderManager().restartLoader(LOADER_WEATHER, args, mWeatherCallbacks);
                weatherLoader.forceLoad();
            } else if (mViewCreated) {
                showWeather(null);
            }
        }

        @Override
        public void onLoaderReset(Loader<Flight> loader) {
            // nothing to do
        }
    };

    private final LoaderManager.LoaderCallbacks<List<WeatherInfo>> mWeatherCallbacks =
            new LoaderManager.LoaderCallbacks<List<WeatherInfo>>() {
        @Override
        public Loader<List<WeatherInfo>> onCreateLoader(int id, Bundle args) {
            return new WeatherLoader(getActivity(), args.getString(BUNDLE_IATA));
        }

        @Override
        public void onLoadFinished(Loader<List<WeatherInfo>> loader, List<WeatherInfo> data) {
            // Weather delivered while there is no view is not shown; the view drawn later has no
            // weather until the next weather load finishes.
            if (mViewCreated) {
                showWeather(data);
            }
        }

        @Override
        public void onLoaderReset(Loader<List<WeatherInfo>> loader) {
            // nothing to do
        }
    };

    /**
     * Loads a flight by its id.
     */
    private static class FlightDetailLoader extends BetterAsyncTaskLoader<Flight> {

        private final String mId;

        public FlightDetailLoader(Context context, String id) {
            super(context);
            mId = id;
        }

        @Override
        public Flight loadInBackground() {
            // Runs on the loader's background thread; the result, possibly null, goes to
            // mFlightCallbacks.onLoadFinished.
            return FlightProviderImpl.getInstance(getContext()).getFlightById(mId);
        }

        @Override
        protected void releaseResources(Flight data) {
            // nothing to release
        }
    }

    /**
     * Loads the weather at an airport.
     */
    private static class WeatherLoader extends BetterAsyncTaskLoader<List<WeatherInfo>> {

        private final String mIata;

        public WeatherLoader(Context context, String iata) {
            super(context);
            mIata = iata;
        }

        @Override
        public List<WeatherInfo> loadInBackground() {
            // Runs in the background; a null or empty result hides the weather line.
            return WeatherInfoProviderImpl.getInstance(getContext()).getWeatherByIataCode(mIata);
        }

        @Override
        protected void releaseResources(List<WeatherInfo> data) {
            // nothing to release
        }
    }
}
