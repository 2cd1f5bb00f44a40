package de.quavitec.fmg.mucapp.ui.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.foound.widget.AmazingAdapter;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.model.ArrivalFlight;
import de.quavitec.fmg.mucapp.model.DepartureFlight;
import de.quavitec.fmg.mucapp.model.Flight;
import de.quavitec.fmg.mucapp.provider.FlightProvider;
import de.quavitec.fmg.mucapp.provider.FlightProviderImpl;
import de.quavitec.fmg.mucapp.provider.NoMoreFlightsException;
import de.quavitec.fmg.mucapp.ui.util.BetterAsyncTaskLoader;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;

/**
 * Presents the user with the most complex view of the flight data. It provides scrolling
 * capabilities to loading additional flights.
 */
public class FlightsComplexFragment extends AmazingListFragment implements IFlightsFragment,
        AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<FlightProvider.FlightList> {

    /**
     * Number of rows from the end of the list at which scrolling starts loading later flights.
     */
    private static final int SCROLL_THRESHOLD = 4;

    private DateFormat mDateFormat;
    private DateFormat mTimeFormat;
    private String dummyString;

    private FlightProvider.Type mFlightType = FlightProvider.Type.LANDING_FLIGHTS;
    private IFlightsFragment.OnFlightSelectedListener mListener = null;
    private FlightListAdapter mListAdapter;
    private TextView mDisclaimer;
    private TextView mHeaderDstOrigin;
    private TextView mHeaderHiddenEstimatedDummy;
    private View mLoadingItemEarlier;
    private View mLoadingItemLater;
    private ProgressBar mEarlierProgress;
    private TextView mEarlierTextView;

    protected SharedPreferences mPref;

    private boolean mInitialDataIsAvailable = false;
    /**
     * -1 means no selection is pending.
     */
    private int mInitialSelect = -1;
    private boolean mViewIsCreated = false;

    /**
     * True while a later load is running, or while later loading is blocked; onScroll then does
     * not start another one.
     */
    private boolean mScrollLoadingLater = false;
    /**
     * Starts true so no earlier load can be armed by scrolling before the initial data arrives;
     * onLoadFinished clears it.
     */
    private boolean mScrollLoadingEarlier = true;

    /**
     * Determine whether or not the earlier flights header view should be created.
     *
     * @return true if header view is created, false otherwise.
     */
    protected boolean createHeaderView() {
        return true;
    }

    /**
     * Creates the main view of this fragment. It hosts the list view of the flights and the
     * headline and disclaimer.
     * Create the loading header and footer here.
     *
     * @param inflater           reference to layout inflate
     * @param container          the container the fragment will be added in
     * @param savedInstanceState the current saved instance state
     * @return the created view of this fragment
     */
    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Create the loading indicator
        mLoadingItemLater = inflater.inflate(R.layout.loading_list_item, null);
        TextView laterTextView = (TextView)mLoadingItemLater.findViewById(R.id.progressBar1Text);
        laterTextView.setText(R.string.flightslist_loadLater);

        // Create the loading header
        mLoadingItemEarlier = inflater.inflate(R.layout.loading_list_item, null);
        mEarlierProgress = (ProgressBar)mLoadingItemEarlier.findViewById(R.id.progressBar1);
        // Hidden until an earlier load is actually running.
        mEarlierProgress.setVisibility(View.GONE);
        mEarlierTextView = (TextView)mLoadingItemEarlier.findViewById(R.id.progressBar1Text);
        mEarlierTextView.setText(R.string.flightslist_beforeLoadEarlier);

        // Hide the loading header if we don't have a header view
        if (!createHeaderView()) {
            // Still inflated so that the code referencing it never sees null.
            mLoadingItemEarlier.setVisibility(View.GONE);
        }

        View superView = super.onCreateView(inflater, container, savedInstanceState);
        View listWrapper = inflater.inflate(R.layout.fragment_flight_complex, null);
        mHeaderDstOrigin = (TextView)listWrapper.findViewById(R.id.destination);
        mHeaderHiddenEstimatedDummy = (TextView)listWrapper.findViewById(R.id.flightTimeAwaitedDummy);
        mDisclaimer = (TextView)listWrapper.findViewById(R.id.disclaimer);
        // Shrinks relative to the layout size. This is done once per inflation because a new
        // wrapper is inflated on each call.
        mDisclaimer.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDisclaimer.getTextSize() - 4);
        mDisclaimer.setVisibility(View.GONE);

        LinearLayout linLayout = (LinearLayout)listWrapper.findViewById(R.id.linearLayoutInclude);
        linLayout.addView(superView);

        return listWrapper;
    }

    @Override
    public View onCreateSectionHeader(LayoutInflater inflater, ViewGroup amazingView) {
        return inflater.inflate(R.layout.flight_list_group, amazingView, false);
    }

    /**
     * Called when the fragment view is about to be destroyed. See Android docs for details.
     */
    @Override
    public void onDestroyView() {
        mViewIsCreated = false;
        super.onDestroyView();
    }

    /**
     * Adds the loading header to the list, sets the adapter and the header description.
     *
     * @see android.support.v4.app.ListFragment#onViewCreated(android.view.View, android.os.Bundle)
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Add the earlier flights header before the adapter is set.
        if (createHeaderView()) {
            // The header must be added before setListAdapter; older ListView versions refuse
            // addHeaderView once an adapter is set.
            getListView().addHeaderView(mLoadingItemEarlier);
        }

        // Add the loading footer before the adapter is set.
        getListView().addFooterView(mLoadingItemLater);

        setListAdapter(mListAdapter);

        // Remove the loading indicator footer again; it is only shown while later flights load.
        getListView().removeFooterView(mLoadingItemLater);

        // Load callbacks check this flag before touching the list, because results can arrive
        // after onDestroyView.
        mViewIsCreated = true;
        setEmptyText(getResources().getText(R.string.flightslist_noflight));

        setHeaderDescription();
    }

    /**
     * @see IFlightsFragment#setOnFlightSelectedListener(IFlightsFragment.OnFlightSelectedListener)
     */
    @Override
    public void setOnFlightSelectedListener(IFlightsFragment.OnFlightSelectedListener listener) {
        mListener = listener;
    }

    /**
     * Set this fragment to selectable mode. This also implies that its ListView will be set to
     * SINGLE selection mode and this fragment is defined as OnItemClickListener.
     *
     * @see IFlightsFragment#setSelectable(boolean)
     */
    @Override
    public void setSelectable(boolean selectable) {
        // The click listener is set in both modes; without a listener onFlightClick does nothing
        // anyway.
        getListView().setOnItemClickListener(this);
        if (selectable) {
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        } else {
            getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
        }
    }

    /**
     * Select a specific flight into a result list.
     *
     * BE AWARE OF THIS: If the flights of the current view are not loaded yet, the selection is
     * delayed.
     * @see IFlightsFragment#setSelectedPosition(long)
     */
    @Override
    public void setSelectedPosition(long position) {
        // Narrowed to int; only list positions are expected here.
        int positionInt = (int)position;
        // Before the first result the position is stored and applied once in onLoadFinished; only
        // the latest call is kept.
        if (mInitialDataIsAvailable) {
            onFlightClick(positionInt, true);
        } else {
            mInitialSelect = positionInt;
        }
    }

    /**
     * An LoaderManager.LoaderCallbacks method implementation. Do nothing here.
     *
     * @see LoaderManager.LoaderCallbacks#onLoaderReset(Loader)
     */
    @Override
    public void onLoaderReset(Loader<FlightProvider.FlightList> flightListLoader) {
    }

    /**
     * onItemClick() is the OnItemClickListener.onItemClick() method implementation. It will
     * be called when an item is touched. The method will do nothing, if mListener has not been set
     * by the calling class. Otherwise, it will release the callback to OnFlightSelectedListener.
     *
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Subtract one from the position to account for the earlier flights header.
        onFlightClick(position - 1, false);
    }

    /**
     * Run the actual actions when a flight was selected.
     *
     * @param position the clicked position
     * @param doSelection true if the position should be set selected, otherwise false
     */
    protected void onFlightClick(int position, boolean doSelection) {
        if (mListener != null) {
            // The range check keeps getItem from throwing for a stale or header position.
            // setSelection adds the header count; for example, flight 5 with one header becomes
            // list position 6.
            if (!(position < 0) && !(position >= mListAdapter.getCount())) {
                if (doSelection) {
                    setSelection(position + getListView().getHeaderViewsCount());
                }
                Flight flight = mListAdapter.getItem(position);
                mListener.onFlightSelected(position, flight);
            }
        }
    }

    /**
     * Returns null for out-of-range positions and before the adapter exists.
     */
    public Flight getFlightForPosition(int position) {
        if ((mListAdapter != null) && (position < mListAdapter.getCount()) && (position >= 0)) {
            return mListAdapter.getItem(position);
        } else {
            return null;
        }
    }

    protected int getCount() {
        return mListAdapter == null ? 0 : mListAdapter.getCount();
    }

    protected boolean isViewCreated() {
        return mViewIsCreated;
    }

    protected void laterLoadFinished(FlightProvider.Type loadedType, boolean moreFlights, FlightProvider.FlightList newFlights) {
        Activity activity = getActivity();
        // Results are dropped when the activity is gone or the flight type changed while the task
        // was running, so a stale list never replaces the current one.
        if ((activity != null) && loadedType.equals(mFlightType)) {
            // Remove the footer loading indicator.
            if (mViewIsCreated) {
                ListView listView = getListView();
                if ((listView != null) && (mLoadingItemLater != null)) {
                    listView.removeFooterView(mLoadingItemLater);
                }
            }

            if (moreFlights && (newFlights == null)) {
                Toast.makeText(activity, R.string.flightslist_loadFailed, Toast.LENGTH_LONG).show();
            } else if (newFlights != null) {
                mListAdapter.setData(newFlights);
                // Only a successful load with more flights available re-enables scrolling for
                // later flights; after a failure or NoMoreFlightsException, mScrollLoadingLater
                // stays true until a full load or a type change resets it.
                if (moreFlights) {
                    mScrollLoadingLater = false;
                }
            }

        }
    }

    private void earlierLoadFinished(FlightProvider.Type loadedType, boolean moreFlights, final FlightProvider.FlightList newFlights) {
        Activity activity = getActivity();
        if ((activity != null) && loadedType.equals(mFlightType)) {

            ListView listView = null;

            if (mViewIsCreated) {
                listView = getListView();
            }
            if ((listView != null) && (mLoadingItemEarlier != null)) {
                // Disable the progress indicator of the header.
                mEarlierProgress.setVisibility(View.GONE);
                mEarlierTextView.setText(R.string.flightslist_beforeLoadEarlier);
                if (!moreFlights) {
                    // INVISIBLE hides the header but keeps its row, so the offset of one header
                    // position stays valid.
                    mLoadingItemEarlier.setVisibility(View.INVISIBLE);
                }
            }

            if (moreFlights && (newFlights == null)) {
                Toast.makeText(activity, R.string.flightslist_loadFailed, Toast.LENGTH_LONG).show();
            } else if (newFlights != null) {
                // Computed before setData, because getCountEarlier still reads the old list here.
                // Example: 10 earlier flights before and 20 in the new list means 10 rows were
                // inserted above the current view.
                int newEarlierFlights = newFlights.getCountEarlierFlights() - mListAdapter.getCountEarlier();

                mListAdapter.setData(newFlights);

                if (listView != null) {
                    // Keep the currently visible item in place after the earlier flights were inserted.
                    final int curFirstVisible = listView.getFirstVisiblePosition();
                    View firstView = listView.getChildAt(0);
                    final int offset = ((firstView != null) ? firstView.getTop() : 0);

                    final int finalNewEarlierFlights = newEarlierFlights;
                    // Posted so the restore runs after the list has laid out the new data.
                    // mScrollLoadingEarlier is cleared only after the restore, and only when more
                    // flights may exist; otherwise earlier loading stays blocked.
                    listView.post(new Runnable() {

                        @Override
                        public void run() {
                            getListView().setSelectionFromTop(curFirstVisible + finalNewEarlierFlights, offset);
                            if (moreFlights) {
                                mScrollLoadingEarlier = false;
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public Loader<FlightProvider.FlightList> onCreateLoader(int id, Bundle args) {
        // args must contain type and amount, or FlightLoader throws.
        return new FlightLoader(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<FlightProvider.FlightList> loader, final FlightProvider.FlightList result) {
        Activity activity = getActivity();
        if (activity != null) {
            // The list is shown even on failure so the progress indicator disappears; the empty
            // text then applies.
            setListShown(true);

            if (result == null) {
                Toast.makeText(activity, R.string.flightslist_loadFailed, Toast.LENGTH_LONG).show();
            } else {
                mListAdapter.setData(result);

                // Only the first result applies a pending selection or the default scroll; later
                // results, such as those delivered after an observer update, keep the user's
                // scroll position.
                if (!mInitialDataIsAvailable) {
                    mInitialDataIsAvailable = true;

                    if (mInitialSelect != -1) {
                        onFlightClick(mInitialSelect, true);
                        mInitialSelect = -1;
                        mScrollLoadingEarlier = false;
                    } else {
                        // Posted because the list has not laid out the new rows yet; both load
                        // flags are cleared only after the scroll, so the scroll does not trigger
                        // loads itself.
                        getListView().post(new Runnable() {
                            @Override
                            public void run() {
                                scrollToDefaultPosition(result);

                                mScrollLoadingEarlier = false;
                                mScrollLoadingLater = false;
                            }
                        });
                    }
                } else {
                    getListView().post(new Runnable() {
                        @Override
                        public void run() {
                            mScrollLoadingEarlier = false;
                            mScrollLoadingLater = false;
                        }
                    });
                }
            }
        }
    }

    /** Scroll to a default flight position for this view.
     * In this implementation the list is positioned after the earlier flights.
     *
     * @param result result set of loaded flights.
     */
    protected void scrollToDefaultPosition(FlightProvider.FlightList result) {
        // The additional one accounts for the earlier flights header.
        getListView().setSelection(result.getCountEarlierFlights() + 1);
    }

    /** Load the data of the Fragment
     *
     * Call this method for initial data load. This method will only show the progress bar and start
     * the actual load task.
     */
    protected void loadData() {
        // Without a flight type nothing is loaded and the list stays unchanged.
        if (mFlightType != null) {
            setListShown(false);

            // Ten flights are loaded when the preference is absent, and for types other than
            // arrivals and departures.
            int amount = 10;

            if (FlightProvider.Type.LANDING_FLIGHTS.equals(mFlightType)) {
                amount = mPref.getInt("numberOfFlightsArrival", amount);
            } else if (FlightProvider.Type.STARTING_FLIGHTS.equals(mFlightType)) {
                amount = mPref.getInt("numberOfFlightsDeparture", amount);
            }

            Bundle args = new Bundle();
            args.putString(FlightLoader.ARG_FLIGHT_TYPE, mFlightType.name());
            args.putInt(FlightLoader.ARG_AMOUNT, amount);

            // initLoader with id 1 reuses an existing loader, for example after a configuration
            // change, and delivers its last result; in that case the new args are ignored.
            getLoaderManager().initLoader(1, args, this);
        }
    }

    /**
     * @see IFlightsFragment#setFlightType(FlightProvider.Type)
     */
    @Override
    public void setFlightType(FlightProvider.Type type) {
        if (type != null) {
            if (mFlightType != type) {
                // Reset so the next result runs through the first-load path in onLoadFinished
                // again.
                mInitialDataIsAvailable = false;
                FlightProvider.Type oldFlightType = mFlightType;

                mFlightType = type;
                // Before onActivityCreated() the initial load takes the new type.
                if (oldFlightType != null && mPref != null) {
                    // mPref is null until onActivityCreated, and mLoadingItemEarlier exists from
                    // onCreateView on. The reset flags let both directions load again for the new
                    // type.
                    mScrollLoadingEarlier = false;

                    // Show the earlier flights header again, it may have been hidden by
                    // earlierLoadFinished().
                    mLoadingItemEarlier.setVisibility(View.VISIBLE);

                    mScrollLoadingLater = false;

                    setHeaderDescription();

                    reloadData();
                }
            }
        }
    }

    protected FlightProvider.Type getFlightType() {
        return mFlightType;
    }

    /**
     * Call this method to only restart the loader to reload the data.
     */
    protected void reloadData() {
        // Requires mPref and mFlightType to be set, that is, it may only run after
        // onActivityCreated.
        setListShown(false);

        int amount = 10;

        if (FlightProvider.Type.LANDING_FLIGHTS.equals(mFlightType)) {
            amount = mPref.getInt("numberOfFlightsArrival", amount);
        } else if (FlightProvider.Type.STARTING_FLIGHTS.equals(mFlightType)) {
            amount = mPref.getInt("numberOfFlightsDeparture", amount);
        }

        Bundle args = new Bundle();
        args.putString(FlightLoader.ARG_FLIGHT_TYPE, mFlightType.name());
        args.putInt(FlightLoader.ARG_AMOUNT, amount);

        // restartLoader with the same id discards the old loader so the new type and amount take
        // effect; forceLoad starts loading at once.
        Loader<FlightProvider.FlightList> loader = getLoaderManager().restartLoader(1, args, this);
        loader.forceLoad();
    }

    /**
     * Load additional later flights into the adapter.
     */
    private void loadLaterFlights() {
        // Disable the load more flag as long as the load is running. It will be enabled again
        // when the additional flights are loaded into the adapter.
        mScrollLoadingLater = true;
        // The current number of later flights is the offset from which the provider loads more.
        onLoadLaterFlights(mLoadingItemLater, mListAdapter.getCountLater());
    }

    protected void onLoadLaterFlights(View loadingLaterView, int curLater) {
        Activity activity = getActivity();
        if (activity != null) {
            // The footer is added before the task starts; laterLoadFinished removes it again.
            getListView().addFooterView(loadingLaterView);

            // Start a loader task.
            int additional = mPref.getInt("numberOfFlightsAddLater", 10);
            LaterFlightTask task = new LaterFlightTask(activity, this, mFlightType, curLater, additional);
            task.execute();
        }
    }

    /**
     * Load additional earlier flights into the adapter.
     */
    private void loadEarlierFlights() {
        // Disable the load more flag as long as the load is running. It will be enabled again
        // when the additional flights are loaded into the adapter.
        mScrollLoadingEarlier = true;

        onLoadEarlierFlights();
    }

    protected void onLoadEarlierFlights() {
        Activity activity = getActivity();

        if (activity != null) {

            // Enable the progress indicator for the loader of earlier flights in the header.
            mEarlierProgress.setVisibility(View.VISIBLE);
            mEarlierTextView.setText(R.string.flightslist_loadEarlier);

            // Start a loader task.
            int additional = mPref.getInt("numberOfFlightsAddEarlier", 10);
            // The current number of earlier flights is the offset from which the provider loads
            // more.
            int curEarlier = mListAdapter.getCountEarlier();

            EarlierFlightTask task = new EarlierFlightTask(activity, this, mFlightType, curEarlier, additional);

            task.execute();
        }
    }

    private void setHeaderDescription() {
        if (mFlightType == FlightProvider.Type.STARTING_FLIGHTS) {
            mHeaderDstOrigin.setText(getText(R.string.flightslist_to));
        } else {
            mHeaderDstOrigin.setText(getText(R.string.flightslist_from));
        }

        // The invisible dummy reserves the width of a formatted time, matching the estimated time
        // column of the rows.
        mHeaderHiddenEstimatedDummy.setText(dummyString);
        mHeaderHiddenEstimatedDummy.setVisibility(View.INVISIBLE);
    }

    /** Get the preferences for this fragment and start the initial data load.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set here, after the view exists; loadData and the scroll loads read it.
        mPref = getActivity().getSharedPreferences("de.quavitec.fmg.mucapp.preferences", Context.MODE_PRIVATE);

        loadData();
    }

    /**
     * This method will be called when the fragment is first created.
     *
     * The view itself is not created at this point but in onCreateView().
     */
    @SuppressLint("SimpleDateFormat")
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All dates and times are formatted in the Europe/Berlin zone, whatever the device zone
        // is.
        TimeZone munichTz = TimeZone.getTimeZone("Europe/Berlin");
        mTimeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
        mTimeFormat.setTimeZone(munichTz);

        String datePattern;
        // getBestDateTimePattern exists only from API 18 on; older versions use the pattern from
        // resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            datePattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMd");
        } else {
            datePattern = getText(R.string.datepattern_mmmd).toString();
        }
        mDateFormat = new SimpleDateFormat(datePattern);
        mDateFormat.setTimeZone(munichTz);

        // Formatted sample time used to reserve the width of time columns.
        Date dummyDateForSizes = new Date(1383503377000L);
        // Formatted with the same time format as real times, so the reserved width follows the
        // locale and the 12/24 hour setting.
        dummyString = mTimeFormat.format(dummyDateForSizes);

        // Created in onCreate so the data survives view recreation; onViewCreated attaches it to
        // each new list.
        mListAdapter = new FlightListAdapter();
    }

    /**
     * Private class to implement the ListView based on the Flight object. The data source of this
     * adapter is a FlightList passed via setData().
     */
    private class FlightListAdapter extends AmazingAdapter {
        private FlightProvider.FlightList mFlightList;
        /**
         * Set while scrolling near the top and consumed when the scrolling stops.
         */
        private boolean step1ScrollEalier = false;

        /**
         * Constructor to create the adapter, with the earlier flights header if created.
         */
        public FlightListAdapter() {
            super(createHeaderView());
        }

        /**
         * Set the flights for this list.
         *
         * @param flights new list of flights to present in the ListView.
         */
        public void setData(FlightProvider.FlightList flights) {
            mFlightList = flights;

            StringBuffer disclaimerText = new StringBuffer(getResources().getString(R.string.flightslist_disclaimerline1));
            Date now;
            // The disclaimer shows the time the data was loaded, or the current time when there is
            // no list.
            if (flights != null)
                now = flights.getLoadTime();
            else
                now = new Date();

            disclaimerText.append(" ");
            disclaimerText.append(mDateFormat.format(now));
            disclaimerText.append(" ");
            disclaimerText.append(mTimeFormat.format(now));
            disclaimerText.append("\n");
            disclaimerText.append(getResources().getString(R.string.flightslist_disclaimerline2));
            mDisclaimer.setText(disclaimerText.toString());

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mFlightList == null ? 0 : mFlightList.getFlights().size();
        }

        public int getCountLater() {
            return getCount() - getCountEarlier();
        }

        public int getCountEarlier() {
            return mFlightList == null ? 0 : mFlightList.getCountEarlierFlights();
        }

        @Override
        public Flight getItem(int location) {
            // There is no null check; this is only reached while getCount() is above zero.
            return mFlightList.getFlights().get(location);
        }

        @Override
        public long getItemId(int location) {
            // The position doubles as the item id.
            return location;
        }

        /**
         * Set the flight data of an element within the ListView.
         *
         * @see Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        @SuppressWarnings("deprecation")
        public View getAmazingView(int location, View convertView, ViewGroup parentView) {
            final Flight currentFlight = getItem(location);

            boolean newView = false;

            if (convertView == null) {
                newView = true;
                convertView = getActivity().getLayoutInflater().inflate(R.layout.flight_list_item_complex, null);
            }

            // Set all the view elements.
            TextView flightNumberTextView = (TextView)convertView.findViewById(R.id.flightNumber);
            TextView flightDestinationTextView = (TextView)convertView.findViewById(R.id.destination);
            TextView flightTimeTextView = (TextView)convertView.findViewById(R.id.flightTime);
            TextView flightStatusTextView = (TextView)convertView.findViewById(R.id.flightStatus);
            TextView flightSecondTimeTextview = (TextView)convertView.findViewById(R.id.flightTimeAwaited);
            TextView flightSecondTimeDummy = (TextView)convertView.findViewById(R.id.flightTimeAwaitedDummy);
            TextView flightViaTextView = (TextView)convertView.findViewById(R.id.via);

            // The invisible dummy reserves the same width as the header's dummy column, so header
            // and rows align.
            flightSecondTimeDummy.setText(dummyString);
            flightSecondTimeDummy.setVisibility(View.INVISIBLE);

            // Arrivals show the origin, departures the destination.
            if (ArrivalFlight.class.isAssignableFrom(currentFlight.getClass())) {
                ArrivalFlight arrival = (ArrivalFlight)currentFlight;
                if(!TextUtils.isEmpty(arrival.getOrigin())) {
                    flightDestinationTextView.setText(arrival.getOrigin());
                } else {
                    flightDestinationTextView.setText(getResources().getString(R.string.emptyString));
                }
            } else {
                DepartureFlight departure = (DepartureFlight)currentFlight;
                if(!TextUtils.isEmpty(departure.getDestination())) {
                    flightDestinationTextView.setText(departure.getDestination());
                } else {
                    flightDestinationTextView.setText(getResources().getString(R.string.emptyString));
                }
            }

            String fnr = "";
            if (!TextUtils.isEmpty(currentFlight.getFnr())) {
                fnr = currentFlight.getFnr();
            }
            flightNumberTextView.setText(fnr);

            String stt = "";
            if (currentFlight.getStt() != null) {
                stt = mTimeFormat.format(currentFlight.getStt());
            }
            flightTimeTextView.setText(stt);

            // Only show the second time view if we have an estimated time.
            if (currentFlight.getEtt() != null) {
                flightSecondTimeTextview.setText(mTimeFormat.format(currentFlight.getEtt()));
                flightSecondTimeTextview.setVisibility(View.VISIBLE);
            } else {
                // The dummy text with INVISIBLE keeps the column width, so rows without an
                // estimated time still line up.
                flightSecondTimeTextview.setText(dummyString);
                flightSecondTimeTextview.setVisibility(View.INVISIBLE);
            }

            String status = "";
            if (!TextUtils.isEmpty(currentFlight.getStatus())) {
                status = currentFlight.getStatus();
            }
            flightStatusTextView.setText(status);

            if (!TextUtils.isEmpty(currentFlight.getRoute())) {
                flightViaTextView.setVisibility(View.VISIBLE);
                String viaText = "(via " + currentFlight.getRoute() + ")";
                flightViaTextView.setText(viaText);
            } else {
                flightViaTextView.setVisibility(View.GONE);
            }

            // Shrink the text sizes only once, for newly inflated rows.
            if (newView) {
                flightViaTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, flightViaTextView.getTextSize() - 2);
                flightStatusTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, flightStatusTextView.getTextSize() - 4);
            }

            return convertView;
        }

        @Override
        protected void onNextPageRequested(int page) {

        }

        /**
         * Shows the date of the section in the header label, or hides the label if no section
         * header is displayed.
         *
         * @see AmazingAdapter#bindSectionHeader(android.view.View, int, boolean)
         */
        @Override
        protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
            if (displaySectionHeader) {
                TextView lSectionTitle = (TextView)view.findViewById(R.id.date);
                lSectionTitle.setVisibility(View.VISIBLE);

                // Set the current date for this position.
                Date date = getSections()[getSectionForPosition(position)];
                lSectionTitle.setText(mDateFormat.format(date));

                // After update of header, remeasure the Header so
                // that the sticky header is the right size.
                getAmazingListView().remeasureHeader();

            } else {
                view.findViewById(R.id.date).setVisibility(View.GONE);
            }
        }

        /**
         * Set the content of the pinned header, too.
         * We have to handle the existence of the earlier flight header, thus remove this from the
         * received position.
         *
         * @see AmazingAdapter#configurePinnedHeader(android.view.View, int, int)
         */
        @Override
        public void configurePinnedHeader(View header, int position, int alpha) {
            TextView lSectionHeader = (TextView)header;

            // The position counts the earlier flights header, so one is subtracted to get the
            // flight position. Position 0 is used as is, because there the header row itself is on
            // top.
            if (createHeaderView() && (position != 0)) {
                Date date = getSections()[getSectionForPosition(position - 1)];
                lSectionHeader.setText(mDateFormat.format(date));
            } else {
                Date date = getSections()[getSectionForPosition(position)];
                lSectionHeader.setText(mDateFormat.format(date));
            }

            // After update of headers, remeasure the Header so
            // that the sticky header is the right size.
            getAmazingListView().remeasureHeader();
        }

        @Override
        public int getPositionForSection(int section) {
            // With no list loaded, the section lookups fall back to 0, -1 and no sections.
            return (mFlightList == null ? 0: mFlightList.getPositionForDaySection(section));
        }

        @Override
        public int getSectionForPosition(int position) {
            return (mFlightList == null ? -1: mFlightList.getDayIndexForPosition(position));
        }

        @Override
        public Date[] getSections() {
            return (mFlightList == null ? new Date[0]: mFlightList.getDates());
        }

        /**
         * Catch list scroll event and ask for more elements if the end of the list is nearly
         * reached.
         *
         * @see AbsListView.OnScrollListener#onScroll
         */
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Nothing loads before the initial data exists or while a later load is still running.
            if (mInitialDataIsAvailable && !mScrollLoadingLater) {
                // Example: with 30 items in total, 20 first visible and 6 visible, 26 >= 30 - 4
                // triggers a later load.
                if (firstVisibleItem + visibleItemCount >= totalItemCount - SCROLL_THRESHOLD) {
                    Log.d(getTag(), "Scroller Load - FirstItem: " + firstVisibleItem + "  VisibleItemCount: " + visibleItemCount + "  TotalItemCount: " + totalItemCount);
                    loadLaterFlights();
                }
            }

            // The superclass call keeps the pinned section header in sync.
            super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

        /**
         * Watch the first visible item and the scroll state.
         *
         * While scrolling: show the disclaimer and, near the top, arm the earlier flights load.
         * When scrolling stopped: hide the disclaimer and load earlier flights if armed and the
         * header is visible, otherwise hide the earlier flights header again.
         */
        @Override
        public void onScrollStateChanged(final AbsListView view, int scrollState) {
            int first = view.getFirstVisiblePosition();

            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                mDisclaimer.setVisibility(View.GONE);
                // Earlier loading is a two-step gesture. A scroll near the top arms it, and it
                // starts only if the list is at rest with the header row (position 0) visible.
                // Stopping anywhere else disarms it.
                if (!mScrollLoadingEarlier && step1ScrollEalier) {
                    // Scroller load earlier
                    if (first == 0) {
                        loadEarlierFlights();
                    } else {
                        mEarlierTextView.setText(R.string.flightslist_beforeLoadEarlier);
                    }
                    step1ScrollEalier = false;
                } else {
                    // If the earlier flights header is visible at the top, scroll it out of view again.
                    if ((first == 0) && createHeaderView()) {
                        // Posted so it runs after the scroll has settled. Row 1, the first flight,
                        // is moved to the top, which scrolls the earlier flights header out of
                        // view.
                        getListView().post(new Runnable() {

                            @Override
                            public void run() {
                                getListView().setSelectionFromTop(1, 0);
                            }
                        });
                    }
                }
            } else {
                mDisclaimer.setVisibility(View.VISIBLE);
                if (!mScrollLoadingEarlier) {
                    // Position 0 is the header row and 1 the first flight, so arming needs the
                    // list at its very top.
                    if (first <= 1) {
                        step1ScrollEalier = true;
                        mEarlierTextView.setText(R.string.flightslist_step1LoadEarlier);
                    }
                }
            }

            super.onScrollStateChanged(view, scrollState);
        }
    }

    /**
     * Static with a WeakReference and the application context, so a running task never keeps the
     * fragment or activity alive.
     */
    private static class EarlierFlightTask extends AsyncTask<Void, Void, Void> {
        private final Context mContext;
        private final WeakReference<FlightsComplexFragment> mFragment;
        private final FlightProvider.Type mFlightType;
        private final int mCurEarlier;
        private final int mAdditionalEarlier;

        private FlightProvider.FlightList newFlightList = null;
        private boolean moreFlights = true;

        public EarlierFlightTask(Context context, FlightsComplexFragment fragment, FlightProvider.Type flightType, int curEarlier, int additionalEarlier) {
            mContext = context.getApplicationContext();
            mFragment = new WeakReference<FlightsComplexFragment>(fragment);
            mFlightType = flightType;
            mCurEarlier = curEarlier;
            mAdditionalEarlier = additionalEarlier;
        }

        @Override
        protected Void doInBackground(Void... params) {
            FlightProvider provider = FlightProviderImpl.getInstance(mContext);
            try {
                newFlightList = provider.getEarlierFlights(mFlightType, mCurEarlier, mAdditionalEarlier);
            } catch (NoMoreFlightsException ex) {
                // The end of data is reported as moreFlights false with a null list;
                // earlierLoadFinished then hides the header.
                moreFlights = false;
            }

            return null;
        }

        /**
         * Hand the result flights over to the fragment.
         *
         * @param result the result of the background load
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            FlightsComplexFragment fragment = mFragment.get();

            // If the fragment was collected, the result is dropped.
            if (fragment != null) {
                fragment.earlierLoadFinished(mFlightType, moreFlights, newFlightList);
            }
        }
    }

    private static class LaterFlightTask extends AsyncTask<Void, Void, Void> {
        private final Context mContext;
        private final WeakReference<FlightsComplexFragment> mFragment;
        private final FlightProvider.Type mFlightType;
        private final int mCurLater;
        private final int mAdditionalLater;

        private FlightProvider.FlightList newFlightList = null;
        private boolean moreFlights = true;

        public LaterFlightTask(Context context, FlightsComplexFragment fragment, FlightProvider.Type flightType, int curLater, int additionalLater) {
            mContext = context.getApplicationContext();
            mFragment = new WeakReference<FlightsComplexFragment>(fragment);
            mFlightType = flightType;
            mCurLater = curLater;
            mAdditionalLater = additionalLater;
        }

        @Override
        protected Void doInBackground(Void... params) {
            FlightProvider provider = FlightProviderImpl.getInstance(mContext);
            try {
                newFlightList = provider.getLaterFlights(mFlightType, mCurLater, mAdditionalLater);
            } catch (NoMoreFlightsException ex) {
                moreFlights = false;
            }

            return null;
        }

        /**
         * Hand the result flights over to the fragment.
         *
         * @param result the result of the background load
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            FlightsComplexFragment fragment = mFragment.get();

            if (fragment != null) {
                fragment.laterLoadFinished(mFlightType, moreFlights, newFlightList);
            }
        }
    }

    /**
     * Private class to retrieve the flights.
     */
    private static class FlightLoader extends BetterAsyncTaskLoader<FlightProvider.FlightList> implements Observer {
        private static final String ARG_FLIGHT_TYPE = "argFlightType";
        private static final String ARG_AMOUNT = "argAmount";

        private final FlightProvider.Type mFlightType;
        private final int mAmount;
        private final FlightProvider mProvider;

        public FlightLoader(Context context, Bundle args) {
            super(context);

            // Both arguments are mandatory; a loader without them is never created.
            if ((args == null) || !args.containsKey(ARG_FLIGHT_TYPE) || !args.containsKey(ARG_AMOUNT)) {
                throw new IllegalArgumentException("Bundle must contain flight type and amount argument!");
            }

            String typeString = args.getString(ARG_FLIGHT_TYPE);

            // Enum.valueOf throws for a name that is not a constant of the type.
            mFlightType = FlightProvider.Type.valueOf(typeString);

            if (mFlightType == null) {
                throw new IllegalArgumentException("Flight type must be a valid enum!");
            }

            mAmount = args.getInt(ARG_AMOUNT);

            mProvider = FlightProviderImpl.getInstance(context);
        }

        @Override
        public FlightProvider.FlightList loadInBackground() {
            return mProvider.getXFlightsFromNow(mFlightType, mAmount, false);
        }

        @Override
        protected void releaseResources(FlightProvider.FlightList data) {
            // Nothing to release here.
        }

        /**
         * Register this loader as observer for the flights in order to react to time table updates.
         *
         * @see Loader#onStartLoading()
         */
        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // Registered per flight type while started; onReset removes it again.
            mProvider.addObserver(mFlightType, this);
        }

        /**
         * Unregister the observer.
         *
         * @see Loader#onReset()
         */
        @Override
        protected void onReset() {
            mProvider.removeObserver(mFlightType, this);

            super.onReset();
        }

        /**
         * Provider changes trigger a reload while the loader is started, or are remembered until
         * it starts.
         */
        @Override
        public void update(Observable observable, Object data) {
            // Deliver the new content.
            onContentChanged();
        }
    }
}
