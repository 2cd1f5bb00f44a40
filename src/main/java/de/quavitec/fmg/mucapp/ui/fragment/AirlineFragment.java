package de.quavitec.fmg.mucapp.ui.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.provider.AirlineProvider;
import de.quavitec.fmg.mucapp.provider.AirlineProviderImpl;
import de.quavitec.fmg.mucapp.ui.util.BetterAsyncTaskLoader;

/**
 * Provides a scrollable list view of commercial MUC companies.
 */
public class AirlineFragment extends ListFragment implements AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Callback interface that command activities containing the fragment must implement.
     */
    public interface OnAirlineSelectedListener {

        /**
         * Signifies the selection of an airline from the list.
         * 
         * @param position
         *            Position of the adapter list
         * @param id
         *            identifies the selected airline
         */
        void onAirlineSelected(int position, long id);
    }

    // Callback
    private OnAirlineSelectedListener mListener = null;

    // Represents the list adapter
    private AirlineListAdapter mListAdapter;

    // Defines if initial airline data by loader is available
    private boolean mInitialDataIsAvailable = false;

    // Defines position that should be selected, when the airline data are loaded initially
    private int mInitialSelect = -1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created in onCreate so the adapter outlives view recreation and exists before the loader
        // delivers data.
        mListAdapter = new AirlineListAdapter();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initLoader reuses an existing loader 1 and its last result, so a recreated fragment does
        // not query again.
        loadData();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setListAdapter(mListAdapter);
        setEmptyText(getResources().getText(R.string.airlines_noairlines));
        getListView().setOnItemClickListener(this);
    }

    /**
     * Registers the class that should be called if an airline from the list is selected.
     * 
     * @param listener
     *            Callback method that is triggered on item selection.
     */
    public void setOnAirlineSelectedListener(OnAirlineSelectedListener listener) {
        mListener = listener;
    }

    /**
     * Enables/disables selection of entries in the list with highlighting the current entry.
     * 
     * @param enable
     *            Enables or disables the behavior
     */
    public void setSelectable(boolean enable) {
        // The item click listener is set again here, so it is in place whatever the order of
        // calls.
        getListView().setOnItemClickListener(this);

        if (enable) {
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        } else {
            getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
        }
    }

    /**
     * Sets the current selected entry.
     * 
     * @param position
     *            Position of the adapter
     */
    public void setSelectedPosition(int position) {
        // Before the first load the position is only stored and applied in onLoadFinished. Only
        // the last value set is kept.
        if (mInitialDataIsAvailable) {
            onAirlineClick(position, true);
        } else {
            mInitialSelect = position;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onAirlineClick(position, false);
    }

    private void onAirlineClick(int position, boolean doSelection) {
        // Out-of-range positions are ignored, including -1 and any position before data arrives
        // (count 0). Without a listener nothing happens at all, not even the selection.
        if (mListener != null && (position >= 0) && (position < mListAdapter.getCount())) {
            // Handle selection
            if (doSelection) {
                // Only programmatic selection moves the list; a user tap has already been handled
                // by the ListView.
                setSelection(position);
            }

            // Notify Callback
            long id = mListAdapter.getItemId(position);
            mListener.onAirlineSelected(position, id);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int identifier, Bundle data) {
        return new AirlineLoader(getActivity(), data);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The adapter does not close the previous cursor; closing is left to the loader's
        // releaseResources.
        mListAdapter.setData(data);
        setListShown(true);

        // Do initial data processing
        if (!mInitialDataIsAvailable) {
            mInitialDataIsAvailable = true;
            if (mInitialSelect != -1) {
                // Do defined selection
                onAirlineClick(mInitialSelect, true);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d(getTag(), "Loader reseted ID:" + loader.getId());
        if (mListAdapter != null) {
            // Drops the cursor reference before the loader closes it, so getView never reads a
            // closed cursor.
            mListAdapter.setData(null);
        }
    }

    /**
     * Trigger detection of the airline data.
     */
    private void loadData() {
        setListShown(false);
        // Loader id 1 is shared with reloadData and loadSearch, so each call replaces the previous
        // query.
        getLoaderManager().initLoader(1, null, this);
    }

    /**
     * Trigger reload of the airline data.
     */
    public void reloadData() {
        setListShown(false);
        // A null bundle means no search query, so this also clears an active search filter.
        Loader<Cursor> airlineLoader = getLoaderManager().restartLoader(1, null, this);
        airlineLoader.forceLoad();
    }

    /**
     * Trigger load of the airline data based on a search query.
     * 
     * @param query
     *            Query string
     */
    public void loadSearch(String query) {
        Bundle bundle = new Bundle();
        bundle.putString(AirlineLoader.BUNDLE_SEARCH_QUERY, query);

        Loader<Cursor> airlineLoader = getLoaderManager().restartLoader(1, bundle, this);
        airlineLoader.forceLoad();
    }

    /**
     * Detects Airline data asynchronously.
     */
    private static class AirlineLoader extends BetterAsyncTaskLoader<Cursor> {
        public static final String BUNDLE_SEARCH_QUERY = "bundleSearchQuery";

        // Search query string
        private final String mSearchQuery;

        /**
         * @param context
         *            the context
         * @param args
         *            the args
         */
        public AirlineLoader(Context context, Bundle args) {
            super(context);

            // Check parameter
            if (args == null || !args.containsKey(BUNDLE_SEARCH_QUERY)) {
                mSearchQuery = null;
            } else {
                mSearchQuery = args.getString(BUNDLE_SEARCH_QUERY);
            }
        }

        @Override
        protected void releaseResources(Cursor data) {
            // Closes cursors the loader releases or replaces.
            if (data != null)
                data.close();
        }

        /**
         * Returns cursor with commercial airline data that may be filtered via searchQuery argument.
         */
        @Override
        public Cursor loadInBackground() {
            AirlineProvider airlineProvider = AirlineProviderImpl.getInstance(getContext());
            // The column names must match the ones the adapter looks up ("rowid", "name").
            return airlineProvider.getAirlines(new String[] { "rowid", "name" }, mSearchQuery);
        }

    }

    /**
     * This list adapter is specifically used by the list for airlines.
     */
    private class AirlineListAdapter extends BaseAdapter {
        private Cursor mAirlines = null;
        /**
         * Column indexes are resolved once and then reused for every later cursor. This holds
         * because the loader always requests the same projection.
         */
        private int columIndexId = -1;
        private int columIndexName = -1;


        /**
         * Set the airline data that are bound to this adapter.
         * 
         * @param data
         *            Cursor with airline data
         */
        public void setData(Cursor data) {
            mAirlines = data;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mAirlines == null ? 0 : mAirlines.getCount();
        }

        @Override
        public Object getItem(int position) {
            // Items are read only through getItemId and getView; there is no item object.
            throw new UnsupportedOperationException();
        }

        @Override
        public long getItemId(int position) {
            // Search the ID entry of the current airline data
            mAirlines.moveToPosition(position);
            if (columIndexId == -1)
                columIndexId = mAirlines.getColumnIndex("rowid");
            return mAirlines.getLong(columIndexId);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            mAirlines.moveToPosition(position);
            if (columIndexName == -1)
                columIndexName = mAirlines.getColumnIndex("name");
            String airlineName = mAirlines.getString(columIndexName);

            // Inflate layout with airline name
            if (convertView == null) {
                // The cast below requires the root of simple_list_item to be a TextView.
                convertView = getActivity().getLayoutInflater().inflate(R.layout.simple_list_item, null);
            }

            // Set data
            if (!TextUtils.isEmpty(airlineName)) {
                ((TextView) convertView).setText(airlineName);
            } else {
                ((TextView) convertView).setText(getResources().getString(R.string.emptyString));
            }

            return convertView;
        }
    }

}
