/*
 * Shows a filterable list of time-spending entries, with three spinners above it for location,
 * category and time frame. Four loaders feed the screen: ids 1000, 2000 and 3000 fill the spinner
 * adapters from the provider, and id 1 fills the list with rows that match the current filters.
 * Choosing a spinner row stores its text in a selection field, where the first row means no
 * filter, and then restarts the list loader with those fields as arguments. The selection fields
 * survive recreation through the saved-instance bundle and are mapped back to spinner positions
 * once each spinner's data arrives. Clicks and programmatic selections reach an
 * OnTimeSpendingSelectedListener as a position plus the row's id string.
 */
package de.quavitec.fmg.mucapp.ui.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.provider.TimeSpendingObjectProvider;
import de.quavitec.fmg.mucapp.provider.TimeSpendingObjectProviderImpl;
import de.quavitec.fmg.mucapp.ui.util.BetterAsyncTaskLoader;

/**
 * The fragment is both its own list click listener and its own loader callback host, so every
 * loader id used below comes back through onCreateLoader, onLoadFinished and onLoaderReset here.
 */
public class TimeSpendingFragment extends ListFragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Created in onCreate, so it already exists when onViewCreated attaches it and when the list
     * loader delivers its first cursor.
     */
    private TimeSpendingAdapter mListAdapter;
    /**
     * Stays null until a host registers; while it is null, onTimeSpendingClick ignores both clicks
     * and programmatic selections.
     */
    private OnTimeSpendingSelectedListener mListener = null;

    /**
     * Assigned in onCreateView; the listeners installed there write the three selection fields
     * below and restart the list loader.
     */
    private Spinner mSpinnerCategory;
    private Spinner mSpinnerTime;
    private Spinner mSpinnerLocation;

    /**
     * Each adapter is filled by its own loader in onLoadFinished and emptied with a null cursor in
     * onLoaderReset.
     */
    private TimespendingLocationAdapter mLocationAdapter;
    private TimespendingCategoryAdapter mCategoryAdapter;
    private TimespendingTimeframeAdapter mTimeAdapter;

    // this variable is used to initially set the selected position (if any)
    private boolean mInitialDataIsAvailable = false;
    /**
     * Position requested through setSelectedPosition before the first list result arrives; -1
     * means nothing is pending. It is applied once, at the moment mInitialDataIsAvailable first
     * turns true.
     */
    private int mInitialSelect = -1;

    // try to make sure, that these values correspond to their part of the database
    private String mLocationSelected = null;
    /**
     * A null value means no filter for that dimension; a non-null value is the exact text of the
     * chosen spinner row, which is also how onLoadFinished finds that row again.
     */
    private String mCategorySelected = null;
    private String mTimeSelected = null;

    /**
     * Keys for the saved-instance bundle; null fields are written too, so a restored key may be
     * present while its value is null.
     */
    private static final String ARG_TIME_SELECTED = "argTimeSelectedIndex";
    private static final String ARG_CATEGORY_SELECTED = "argCategorySelected";
    private static final String ARG_LOCATION_SELECTED = "argLocationSelected";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the filter fields are restored here; the spinners pick them up later, when their
        // own data has finished loading.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(ARG_TIME_SELECTED)) {
                mTimeSelected = savedInstanceState.getString(ARG_TIME_SELECTED);
            }
            if (savedInstanceState.containsKey(ARG_LOCATION_SELECTED)) {
                mLocationSelected = savedInstanceState.getString(ARG_LOCATION_SELECTED);
            }
            if (savedInstanceState.containsKey(ARG_CATEGORY_SELECTED)) {
                mCategorySelected = savedInstanceState.getString(ARG_CATEGORY_SELECTED);
            }
        }

        mListAdapter = new TimeSpendingAdapter();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARG_TIME_SELECTED, mTimeSelected);
        outState.putString(ARG_LOCATION_SELECTED, mLocationSelected);
        outState.putString(ARG_CATEGORY_SELECTED, mCategorySelected);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list load reads the filters restored in onCreate, so a recreated fragment asks for
        // filtered rows at once, without waiting for the spinners to be set again.
        loadLocations();
        loadCategories();
        loadDurations();
        loadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // super.onCreateView builds the ListFragment's standard list, progress and empty-text
        // views; nesting that view below the spinners keeps setListShown and setEmptyText working.
        View superView = super.onCreateView(inflater, container, savedInstanceState);
        View listWrapper = inflater.inflate(R.layout.fragment_timespending, null);

        LinearLayout linLayout = (LinearLayout) listWrapper.findViewById(R.id.linearLayout);

        // locations selector
        mSpinnerLocation = (Spinner) listWrapper.findViewById(R.id.location);
        // Row 0 is the header row, built from the cursor's first title plus a label, so choosing
        // it clears the location filter; any other row's text becomes the filter value. Every
        // selection event, including one caused by setSelection in onLoadFinished, restarts the
        // list loader.
        mSpinnerLocation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String item = mLocationAdapter.getItem(pos).toString();
                if (pos == 0) {
                    mLocationSelected = null;
                } else {
                    mLocationSelected = item;
                }
                reloadFilter();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // category selector
        mSpinnerCategory = (Spinner) listWrapper.findViewById(R.id.category);
        // Follows the same rule as the location spinner: row 0 clears the category filter, and any
        // other row's text is used as the category filter.
        mSpinnerCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String item = mCategoryAdapter.getItem(pos).toString();
                if (pos == 0) {
                    mCategorySelected = null;
                } else {
                    mCategorySelected = item;
                }
                reloadFilter();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // time selector
        mSpinnerTime = (Spinner) listWrapper.findViewById(R.id.time);
        // Follows the same rule for the time frame: row 0 clears the duration filter, and any
        // other row's text becomes the duration argument.
        mSpinnerTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String item = mTimeAdapter.getItem(pos).toString();
                if (pos == 0) {
                    mTimeSelected = null;
                } else {
                    mTimeSelected = item;
                }
                reloadFilter();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // locations
        mLocationAdapter = new TimespendingLocationAdapter(R.layout.simple_spinner_item_centered,
                android.R.layout.simple_spinner_dropdown_item);
        // Creating the adapters after the listeners works because a listener reads its adapter
        // field only when a selection event arrives, and that happens after setAdapter.
        mSpinnerLocation.setAdapter(mLocationAdapter);

        // categories
        mCategoryAdapter = new TimespendingCategoryAdapter(R.layout.simple_spinner_item_centered,
                android.R.layout.simple_spinner_dropdown_item);
        mSpinnerCategory.setAdapter(mCategoryAdapter);

        // time frames
        mTimeAdapter = new TimespendingTimeframeAdapter(R.layout.simple_spinner_item_centered,
                android.R.layout.simple_spinner_dropdown_item);
        mSpinnerTime.setAdapter(mTimeAdapter);

        // The ListFragment's own view goes into the wrapper's linear container, so the wrapper,
        // not the default list view, becomes this fragment's root.
        linLayout.addView(superView);
        return listWrapper;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setListAdapter and setEmptyText need the view built by super.onCreateView, so they run
        // here rather than in onCreate.
        setListAdapter(mListAdapter);
        setEmptyText(getResources().getText(R.string.no_matches));
    }

    /** Sets the listener which get informed about a selected timespending */
    public void setOnTimeSpendingSelectedListener(OnTimeSpendingSelectedListener listener) {
        mListener = listener;
    }

    /** If set to true, you can click on a list item */
    public void setSelectable(boolean selectable) {
        // The click listener is installed in both cases; the flag only decides whether the list
        // keeps a single checked row. getListView needs the view to exist, so this must be called
        // after onCreateView.
        getListView().setOnItemClickListener(this);
        if (selectable) {
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        } else {
            getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
        }
    }

    /** Sets the timespending at the given position as selected for detail display */
    public void setSelectedPosition(int position) {
        // Before the first list result the adapter has no rows, so the position is parked; for
        // example, setSelectedPosition(3) during startup is replayed from onLoadFinished once the
        // rows exist.
        if (mInitialDataIsAvailable) {
            onTimeSpendingClick(position, true);
        } else {
            mInitialSelect = position;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onTimeSpendingClick(position, false);
    }

    private void onTimeSpendingClick(int position, boolean doSelection) {
        // A missing listener or an out-of-range position does nothing; with 5 rows, positions 0 to
        // 4 pass, while 5 and -1 are dropped.
        if (mListener != null && position >= 0 && position < mListAdapter.getCount()) {
            if (doSelection) {
                // Only programmatic selections move the list to the row; user clicks skip this
                // step.
                this.setSelection(position);
            }
            // The value handed to the listener is the row's id column, not its displayed title.
            String spending = mListAdapter.getItem(position);
            mListener.onTimeSpendingSelected(position, spending);
        }
    }

    /**
     * Picks the loader by id: 1000 for locations, 2000 for categories, 3000 for time slots, and
     * any other id, in practice 1, for the filtered list loader. The spinner loaders ignore args,
     * but the list loader reads its filters from them and needs a non-null bundle.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // provide correct loader
        return id == 1000 ? new TimeSpendingLocationLoader(getActivity(), null) : (id == 2000 ? new TimeSpendingCategoriesLoader(
                getActivity(), null) : (id == 3000 ? new TimeSpendingDurationsLoader(getActivity(), null) : new TimeSpendingLoader(
                getActivity(), args)));
    }

    /**
     * Dispatches on the loader's class rather than its id. For each spinner, the stored selection
     * text is looked up in the new rows and selected; getPosition returns 0 when the text is not
     * found, which puts that spinner on its header row.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor result) {
        if (TimeSpendingLocationLoader.class.isAssignableFrom(loader.getClass())) {
            mLocationAdapter.setData(result);
            if (mLocationSelected != null) {
                int posArea = mLocationAdapter.getPosition(mLocationSelected);
                mSpinnerLocation.setSelection(posArea);
            }
        } else if (TimeSpendingCategoriesLoader.class.isAssignableFrom(loader.getClass())) {
            mCategoryAdapter.setData(result);
            if (mCategorySelected != null) {
                int posArea = mCategoryAdapter.getPosition(mCategorySelected);
                mSpinnerCategory.setSelection(posArea);
            }
        } else if (TimeSpendingDurationsLoader.class.isAssignableFrom(loader.getClass())) {
            mTimeAdapter.setData(result);
            if (mTimeSelected != null) {
                int posArea = mTimeAdapter.getPosition(mTimeSelected);
                mSpinnerTime.setSelection(posArea);
            }
        } else {
            // For list data, the list is shown again, having been hidden by loadData or
            // reloadData. On the first result only, any position parked by setSelectedPosition is
            // replayed.
            mListAdapter.setData(result);
            setListShown(true);
            if (!mInitialDataIsAvailable) {
                mInitialDataIsAvailable = true;
                if (mInitialSelect != -1) {
                    onTimeSpendingClick(mInitialSelect, true);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapters' cursor references so that no adapter reads a cursor its loader has
        // released. The null checks cover a reset that arrives before onCreateView has built the
        // spinner adapters.
        if (TimeSpendingLocationLoader.class.isAssignableFrom(loader.getClass())) {
            if (mLocationAdapter != null) {
                mLocationAdapter.setData(null);
            }
        } else if (TimeSpendingCategoriesLoader.class.isAssignableFrom(loader.getClass())) {
            if (mCategoryAdapter != null) {
                mCategoryAdapter.setData(null);
            }
        } else if (TimeSpendingDurationsLoader.class.isAssignableFrom(loader.getClass())) {
            if (mTimeAdapter != null) {
                mTimeAdapter.setData(null);
            }
        } else {
            if (mListAdapter != null) {
                mListAdapter.setData(null);
            }
        }
    }

    /**
     * Load locations part
     */
    private void loadLocations() {
        // initLoader returns the existing loader for this id when there is one, so forceLoad is
        // what makes every call fetch fresh rows.
        Loader<Cursor> loader = getLoaderManager().initLoader(1000, null, this);
        loader.forceLoad();
    }

    /**
     * Load categories part
     */
    private void loadCategories() {
        Loader<Cursor> loader = getLoaderManager().initLoader(2000, null, this);
        loader.forceLoad();
    }

    /**
     * Load durations part
     */
    private void loadDurations() {
        Loader<Cursor> loader = getLoaderManager().initLoader(3000, null, this);
        loader.forceLoad();
    }

    /**
     * Hides the list and starts the proper loader
     */
    private void loadData() {
        // Hides the list until onLoadFinished calls setListShown(true) for the list loader.
        setListShown(false);

        // setup arguments for filtering
        Bundle args = new Bundle();
        // Only non-null selections become arguments, so for each unfiltered dimension the loader
        // finds no key and stores null.
        if (mCategorySelected != null) {
            args.putString(TimeSpendingLoader.ARG_FILTER_CATEGORY, mCategorySelected);
        }
        if (mLocationSelected != null) {
            args.putString(TimeSpendingLoader.ARG_FILTER_LOCATION, mLocationSelected);
        }
        if (mTimeSelected != null) {
            args.putString(TimeSpendingLoader.ARG_FILTER_DURATION, mTimeSelected);
        }

        // initLoader keeps an existing id-1 loader together with its earlier arguments, so these
        // filters take effect only when the loader is first created; later filter changes go
        // through reloadFilter.
        Loader<Cursor> loader = getLoaderManager().initLoader(1, args, this);
        loader.forceLoad();
    }

    /** Reloads the list of timespendings in this list */
    public void reloadData() {
        // Public entry point that hides the list first and then runs the same restart as a spinner
        // change.
        setListShown(false);
        reloadFilter();
    }

    /**
     * Reloads the list of timespendings in this list using the current filter selection.
     */
    private void reloadFilter() {
        // setup arguments for filtering
        Bundle args = new Bundle();
        if (mCategorySelected != null) {
            args.putString(TimeSpendingLoader.ARG_FILTER_CATEGORY, mCategorySelected);
        }
        if (mLocationSelected != null) {
            args.putString(TimeSpendingLoader.ARG_FILTER_LOCATION, mLocationSelected);
        }
        if (mTimeSelected != null) {
            args.putString(TimeSpendingLoader.ARG_FILTER_DURATION, mTimeSelected);
        }
        // restartLoader replaces the id-1 loader with a new one built from these arguments; for
        // example, category X with no location or time chosen gives a loader whose filterCategory
        // is X and whose other two filters are null.
        Loader<Cursor> loader = getLoaderManager().restartLoader(1, args, this);
        loader.forceLoad();
    }

    /**
     * Implemented by activity or fragment that contains a TimeSpendingFragment, which needs to get
     * informed about the clicks on the list
     */
    public interface OnTimeSpendingSelectedListener {
        /**
         * Called upon selection of a item. Implementing activities or fragments will get the position and ID
         * of the selected timespending.
         */
        public void onTimeSpendingSelected(int index, String itemId);
    }

    /**
     * Spinner row 0 shows the first cursor title followed by the location label, while other rows
     * show the title unchanged. The cached column index and the cursor live in the base class.
     */
    private class TimespendingLocationAdapter extends TimeSpendingMenuAdapter {

        public TimespendingLocationAdapter(int resource, int dropdownResource) {
            super(resource, dropdownResource);
        }

        @Override
        public CharSequence getItem(int position) {
            // Moves the shared cursor before reading, so callers must pass a position below
            // getCount.
            mCursor.moveToPosition(position);
            // get column index once
            if (columIndexLocation == -1) {
                columIndexLocation = mCursor.getColumnIndex("title");
            }
            return position == 0 ? mCursor.getString(columIndexLocation) + " "
                    + TimeSpendingFragment.this.getString(R.string.location) : mCursor.getString(columIndexLocation);
        }
    }

    /**
     * Same pattern as the location adapter, but row 0 carries the time-frame label, which
     * getPosition also compares against.
     */
    private class TimespendingTimeframeAdapter extends TimeSpendingMenuAdapter {

        public TimespendingTimeframeAdapter(int resource, int dropdownResource) {
            super(resource, dropdownResource);
        }

        @Override
        public CharSequence getItem(int position) {
            mCursor.moveToPosition(position);
            // get column index once
            if (columIndexLocation == -1) {
                columIndexLocation = mCursor.getColumnIndex("title");
            }
            return position == 0 ? mCursor.getString(columIndexLocation) + " "
                    + TimeSpendingFragment.this.getString(R.string.timeframe) : mCursor.getString(columIndexLocation);
        }
    }

    /**
     * Same pattern again, with the categories label appended to row 0 and all other rows shown as
     * their raw title.
     */
    private class TimespendingCategoryAdapter extends TimeSpendingMenuAdapter {

        public TimespendingCategoryAdapter(int resource, int dropdownResource) {
            super(resource, dropdownResource);
        }

        @Override
        public CharSequence getItem(int position) {
            mCursor.moveToPosition(position);
            // get column index once
            if (columIndexLocation == -1) {
                columIndexLocation = mCursor.getColumnIndex("title");
            }
            return position == 0 ? mCursor.getString(columIndexLocation) + " "
                    + TimeSpendingFragment.this.getString(R.string.categories) : mCursor.getString(columIndexLocation);
        }
    }

    /**
     * Holds one spinner's cursor and renders each row's text into a TextView. The title column
     * index is looked up once and then reused, so every cursor passed to setData is expected to
     * have the same columns.
     */
    private abstract class TimeSpendingMenuAdapter extends BaseAdapter {

        protected int columIndexLocation = -1;
        protected Cursor mCursor = null;
        private final int mResource;
        private final int mDropdownResource;

        public TimeSpendingMenuAdapter(int resource, int dropdownResource) {
            mResource = resource;
            mDropdownResource = dropdownResource;
        }

        /**
         * Replaces the cursor reference without closing the old one; closing is done by the
         * loaders' releaseResources, never by the adapter.
         */
        public void setData(Cursor cursor) {
            mCursor = cursor;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null cursor, as after onLoaderReset, gives an empty spinner.
            return mCursor == null ? 0 : mCursor.getCount();
        }

        @Override
        public CharSequence getItem(int position) {
            // All three subclasses override this method with their own row-0 label, so the
            // spinners shown here never reach this body.
            mCursor.moveToPosition(position);
            // get column index once
            if (columIndexLocation == -1) {
                columIndexLocation = mCursor.getColumnIndex("title");
            }
            return columIndexLocation == 0 ? mCursor.getString(columIndexLocation) + getString(R.string.location) : mCursor
                    .getString(columIndexLocation);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply positions, because the spinner rows carry no database id.
            return position;
        }

        /**
         * Reuses convertView when one is given. The inflated layout's root must itself be a
         * TextView; anything else ends in an IllegalStateException.
         */
        private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
            View view;

            if (convertView == null) {
                view = getActivity().getLayoutInflater().inflate(resource, parent, false);
            } else {
                view = convertView;
            }

            TextView text;

            try {
                text = (TextView) view;
            } catch (ClassCastException e) {
                Log.e("LocationAdapter", "You must supply a resource ID for a TextView");
                throw new IllegalStateException("LocationAdapter requires the resource ID to be a TextView", e);
            }

            CharSequence item = getItem(position);
            text.setText(item);

            return view;
        }

        /**
         * The closed spinner uses mResource and the open drop-down uses mDropdownResource, and
         * both show the same text from getItem.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createViewFromResource(position, convertView, parent, mResource);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return createViewFromResource(position, convertView, parent, mDropdownResource);
        }

        /**
         * Linear search over the displayed texts, including row 0 with its label; the first match
         * wins. For rows A, B, C, the value "C" gives 2, while "D" or an empty adapter gives 0.
         * value must not be null.
         */
        public int getPosition(String value) {
            int count = this.getCount();
            int pos = 0;
            if (count != 0) {
                for (int index = 0; index < count; index++) {
                    if (value.equals(getItem(index).toString())) {
                        pos = index;
                        break;
                    }
                }
            }

            return pos;
        }
    }

    /** Loader for providing location data */
    private static class TimeSpendingLocationLoader extends BetterAsyncTaskLoader<Cursor> {

        /**
         * The args parameter is not used; this loader always returns every location row from the
         * provider.
         */
        public TimeSpendingLocationLoader(Context context, Bundle args) {
            super(context);
        }

        /**
         * Runs on the loader's background thread and takes the provider instance from the loader's
         * context.
         */
        @Override
        public Cursor loadInBackground() {
            // get timespendings object helper
            TimeSpendingObjectProvider provider = TimeSpendingObjectProviderImpl.getInstance(getContext());

            // get cursor
            return provider.getTimeSpendingLocations();
        }

        /** Closes the cursor if present */
        @Override
        protected void releaseResources(Cursor data) {
            // Closes a cursor handed back for release; a null cursor is tolerated.
            if (data != null) {
                data.close();
            }
        }
    }

    /** Loader for providing category data */
    private static class TimeSpendingCategoriesLoader extends BetterAsyncTaskLoader<Cursor> {

        /**
         * The args parameter is ignored, so the categories query never depends on the current
         * filters.
         */
        public TimeSpendingCategoriesLoader(Context context, Bundle args) {
            super(context);
        }

        @Override
        public Cursor loadInBackground() {
            // get timespendings object helper
            TimeSpendingObjectProvider provider = TimeSpendingObjectProviderImpl.getInstance(getContext());

            // get cursor
            return provider.getTimeSpendingCategories();
        }

        /** Closes the cursor if present */
        @Override
        protected void releaseResources(Cursor data) {
            // Closes the categories cursor once it is handed back; null is skipped.
            if (data != null) {
                data.close();
            }
        }
    }

    /** Loader for providing time data */
    private static class TimeSpendingDurationsLoader extends BetterAsyncTaskLoader<Cursor> {

        /**
         * The args parameter is ignored; the time slots shown in the spinner are fetched without
         * any filter.
         */
        public TimeSpendingDurationsLoader(Context context, Bundle args) {
            super(context);
        }

        @Override
        public Cursor loadInBackground() {
            // get timespendings object helper
            TimeSpendingObjectProvider provider = TimeSpendingObjectProviderImpl.getInstance(getContext());

            // get cursor
            return provider.getTimeSpendingTimeSlots();
        }

        /** Closes the cursor if present */
        @Override
        protected void releaseResources(Cursor data) {
            // Closes the time-slot cursor on release; null is skipped.
            if (data != null) {
                data.close();
            }
        }
    }

    /** Loader for providing timeSpending data */
    private static class TimeSpendingLoader extends BetterAsyncTaskLoader<Cursor> {

        /** The argument keys used as filters */
        private static final String ARG_FILTER_LOCATION = "argFilterLocation";
        /**
         * These keys are shared with the fragment, which writes a key only when that filter has a
         * non-null value.
         */
        private static final String ARG_FILTER_CATEGORY = "argFilterCategory";
        private static final String ARG_FILTER_DURATION = "argFilterDuration";

        // might be null if no argument was set
        private final String filterLocation;
        private final String filterCategory;
        private final String filterDuration;

        /**
         * args must not be null. A missing key leaves its filter null, and a key present with a
         * null value yields null as well.
         */
        public TimeSpendingLoader(Context context, Bundle args) {
            super(context);

            // fill properties from args
            if (args.containsKey(ARG_FILTER_LOCATION)) {
                this.filterLocation = args.getString(ARG_FILTER_LOCATION);
            } else {
                this.filterLocation = null;
            }

            if (args.containsKey(ARG_FILTER_CATEGORY)) {
                this.filterCategory = args.getString(ARG_FILTER_CATEGORY);
            } else {
                this.filterCategory = null;
            }

            if (args.containsKey(ARG_FILTER_DURATION)) {
                this.filterDuration = args.getString(ARG_FILTER_DURATION);
            } else {
                this.filterDuration = null;
            }
        }

        /**
         * Requests the four columns that TimeSpendingAdapter reads by name. The filters are passed
         * in category, duration, location order, and any of them may be null.
         */
        @Override
        public Cursor loadInBackground() {
            // get timespendings object helper
            TimeSpendingObjectProvider provider = TimeSpendingObjectProviderImpl.getInstance(getContext());

            // get cursor
            return provider.getTimeSpendingObjects(new String[] { "id",
                    "listLocation", "listDuration",
                    "listTitle" }, filterCategory, filterDuration, filterLocation);
        }

        /** Closes the cursor if present */
        @Override
        protected void releaseResources(Cursor data) {
            if (data != null) {
                data.close();
            }
        }
    }


    /** Adapter for provding timespendings */
    private class TimeSpendingAdapter extends BaseAdapter {

        // get column index helper variables - but only once
        private int columIndexId = -1;
        private int columIndexLocation = -1;
        private int columIndexDuration = -1;
        private int columIndexTitle = -1;

        /**
         * Not closed here; the list loader's releaseResources closes the cursor. The cached
         * indexes above are kept across cursors, which therefore need the same projection.
         */
        private Cursor mCursor = null;

        public void setData(Cursor cursor) {
            mCursor = cursor;
            notifyDataSetChanged();
        }

        public int getCount() {
            return mCursor == null ? 0 : mCursor.getCount();
        }

        /**
         * Returns the id column as text, and this is what the selection listener receives.
         */
        public String getItem(int location) {
            mCursor.moveToPosition(location);
            // get column index
            if (columIndexId == -1) {
                columIndexId = mCursor.getColumnIndex("id");
            }
            return mCursor.getString(columIndexId);
        }

        public long getItemId(int location) {
            return location;
        }

        /**
         * Binds the title and a combined second line. With location "Hall A" and duration "30
         * min", that line reads "Hall A / 30 min"; with no duration it reads just "Hall A"; with
         * no location it is set to empty.
         */
        public View getView(int location, View convertView, ViewGroup parentView) {
            mCursor.moveToPosition(location);
            // get column index
            if (columIndexLocation == -1) {
                columIndexLocation = mCursor.getColumnIndex("listLocation");
            }
            if (columIndexDuration == -1) {
                columIndexDuration = mCursor.getColumnIndex("listDuration");
            }
            if (columIndexTitle == -1) {
                columIndexTitle = mCursor.getColumnIndex("listTitle");
            }
            final String listTitle = mCursor.getString(columIndexTitle);
            final String listLocation = mCursor.getString(columIndexLocation);
            final String listDuration = mCursor.getString(columIndexDuration);

            // A layout is inflated only when no recycled view is given; findViewById still runs on
            // every bind.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.commercial_list_item, null);
            }

            TextView nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
            TextView locationTextView = (TextView) convertView.findViewById(R.id.locationTextView);
            // An empty title only logs a warning and leaves whatever text the view already holds.
            if (!TextUtils.isEmpty(listTitle)) {
                nameTextView.setText(listTitle);
            } else {
                Log.w(TimeSpendingFragment.this.getTag(), "Empty name string for TimeSpending!");
            }
            if (!TextUtils.isEmpty(listLocation)) {
                if (!TextUtils.isEmpty(listDuration)) {
                    locationTextView.setText(listLocation + " / " + listDuration);
                } else {
                    locationTextView.setText(listLocation);
                }
            } else {
                locationTextView.setText("");
                Log.w(TimeSpendingFragment.this.getTag(), "Empty location string for timeSpending!");
            }

            return convertView;
        }
    }
}
