/*
 * Runs a text search on a flight board and shows the matching flights in the list inherited from
 * FlightsComplexFragment. loadSearch stores the query and start date, packs them into a Bundle and
 * restarts loader 1. The loader, FlightSearchLoader, calls the provider's searchFlights.
 * onLoadFinished hands the result to the base class, then scrolls to the top. Loading later
 * flights reuses the stored query and date on the same loader id, so it does nothing until
 * loadSearch has run once; loadData and reloadData are left empty here.
 */
package de.quavitec.fmg.mucapp.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import de.quavitec.fmg.mucapp.provider.FlightProvider;
import de.quavitec.fmg.mucapp.provider.FlightProviderImpl;
import de.quavitec.fmg.mucapp.ui.util.BetterAsyncTaskLoader;

import java.util.Date;

/**
 * Search for flights on flight boards.
 */
public class FlightSearchFragment extends FlightsComplexFragment {

    /**
     * Start date of the current search, null until loadSearch sets it; onLoadLaterFlights reads it
     * to repeat the search.
     */
    private Date mSearchFrom;

    /**
     * Query of the current search; while it is null or empty, onLoadLaterFlights returns without
     * loading.
     */
    private String mSearchQuery;

    /**
     * Load flights with certain search words at a certain date. If any search
     * is already shown then reset it and start a new search.
     * 
     * @param flightType
     *            Arrival or departure
     * @param from
     *            From date
     * @param searchQuery
     *            Search words
     */
    public void loadSearch(FlightProvider.Type flightType, Date from, String searchQuery) {
        mSearchQuery = searchQuery;
        // A null date does not abort the search; it is replaced by the current time and a warning
        // is logged.
        if (from == null) {
            from = new Date();
            Log.w(FlightSearchFragment.class.getCanonicalName(),
                    "Search from date must not be null! Replace with: " + from);
        }
        mSearchFrom = from;
        // Size of the first page comes from the preference "numberOfFlightsSearch", 10 if unset.
        int amount = mPref.getInt("numberOfFlightsSearch", 10);
        setFlightType(flightType);
        setListShown(false);
        Bundle args = new Bundle();
        args.putInt(FlightSearchLoader.ARG_AMOUNT, amount);
        // The type travels as its enum name because it goes into a Bundle; the loader turns it
        // back with valueOf.
        args.putString(FlightSearchLoader.ARG_FLIGHT_TYPE, getFlightType().name());
        args.putString(FlightSearchLoader.ARG_SEARCH_QUERY, searchQuery);
        args.putLong(FlightSearchLoader.ARG_SEARCH_DATE, from.getTime());
        // Loader id 1 is shared with onLoadLaterFlights, so restartLoader replaces any running or
        // finished search with this one; forceLoad starts loading at once.
        Loader<FlightProvider.FlightList> loader = getLoaderManager().restartLoader(1, args, this);
        loader.forceLoad();
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
        onFlightClick(position, false);
    }

    @Override
    protected boolean createHeaderView() {
        return false;
    }

    @Override
    protected void loadData() {
        // search loading in loadSearch method
    }

    @Override
    protected void reloadData() {
    }

    @Override
    protected void onLoadEarlierFlights() {
        // refreshing of earlier flights not possible
    }

    @Override
    public Loader<FlightProvider.FlightList> onCreateLoader(int id, Bundle args) {
        return new FlightSearchLoader(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<FlightProvider.FlightList> loader, FlightProvider.FlightList flights) {
        // The count is read before the base class handles the new list, so it still holds the size
        // of the previous result.
        int oldCount = getCount();

        super.onLoadFinished(loader, flights);

        if (flights != null) {
            int expectedCount = flights.getFlights().size();
            // Example: 10 shown and 20 returned gives true; 10 shown and 10 returned (nothing more
            // found) gives false.
            boolean shouldAdd = expectedCount != oldCount;
            laterLoadFinished(getFlightType(), shouldAdd, flights);
        }

        if (flights != null && isViewCreated()) {
            // scroll to the top of the list
            getListView().setSelectionFromTop(0, 0);
        }
    }

    @Override
    protected void scrollToDefaultPosition(FlightProvider.FlightList flights) {
        getListView().setSelection(0);
    }

    @Override
    protected void onLoadLaterFlights(View loadProgressBar, int amount) {
        // Guards against paging before any search has been started.
        if (mSearchFrom == null || TextUtils.isEmpty(mSearchQuery)) {
            // search data not given yet
            return;
        }
        // The progress bar is shown as a list footer while the larger result loads.
        getListView().addFooterView(loadProgressBar);
        int addNbr = mPref.getInt("numberOfFlightsAddLater", 10);
        Bundle args = new Bundle();
        // The whole list is fetched again from the search date with a bigger amount, not just the
        // new part: 10 shown plus the default 10 requests 20.
        args.putInt(FlightSearchLoader.ARG_AMOUNT, amount + addNbr);
        args.putString(FlightSearchLoader.ARG_FLIGHT_TYPE, getFlightType().name());
        args.putString(FlightSearchLoader.ARG_SEARCH_QUERY, mSearchQuery);
        args.putLong(FlightSearchLoader.ARG_SEARCH_DATE, mSearchFrom.getTime());
        Loader<FlightProvider.FlightList> addLoader = getLoaderManager().restartLoader(1, args, this);
        addLoader.forceLoad();
    }

    private static class FlightSearchLoader extends BetterAsyncTaskLoader<FlightProvider.FlightList> {

        private static final String ARG_FLIGHT_TYPE = "argFlightType";

        private static final String ARG_AMOUNT = "argAmount";

        private static final String ARG_SEARCH_QUERY = "argSearchQuery";

        private static final String ARG_SEARCH_DATE = "argSearchDate";

        private final FlightProvider.Type mFlightType;

        /**
         * Number of flights to request from the provider.
         */
        private final int mXCount;

        private final String mSearchQuery;

        private final Date mSearchDate;

        public FlightSearchLoader(Context context, Bundle args) {
            super(context);
            // Every one of the four keys must be present, otherwise the constructor throws
            // IllegalArgumentException.
            if (args == null || !args.containsKey(ARG_FLIGHT_TYPE) || !args.containsKey(ARG_AMOUNT)
                    || !args.containsKey(ARG_SEARCH_QUERY) || !args.containsKey(ARG_SEARCH_DATE)) {
                throw new IllegalArgumentException(
                        "Bundle must contain flight type, x count, search date and search query argument!");
            }

            String flightTypeName = args.getString(ARG_FLIGHT_TYPE);
            mFlightType = FlightProvider.Type.valueOf(flightTypeName);
            if (mFlightType == null) {
                throw new IllegalArgumentException("Flight type must be a valid enum!");
            }

            mXCount = args.getInt(ARG_AMOUNT);
            mSearchQuery = args.getString(ARG_SEARCH_QUERY);
            // The date is rebuilt from the milliseconds stored by loadSearch or
            // onLoadLaterFlights.
            mSearchDate = new Date(args.getLong(ARG_SEARCH_DATE));
        }

        @Override
        public FlightProvider.FlightList loadInBackground() {
            // Uses the provider singleton with the values captured in the constructor, so a
            // changed search needs a new loader.
            FlightProvider provider = FlightProviderImpl.getInstance(getContext());
            return provider.searchFlights(mFlightType, mSearchQuery, mSearchDate, mXCount);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void releaseResources(FlightProvider.FlightList flights) {
            // nothing to do
        }
    }
}
