/*
 * Shows the details of one airline, which is loaded in the background by its id, and lets the user
 * add it to or remove it from "my muc" through two action bar items. setAirline restarts loader 1
 * with the id, and AirlineDetailLoader fetches the airline from the provider off the main thread.
 * onLoadFinished stores the result in mAirline and fills the text views only while mViewCreated is
 * true; otherwise onViewCreated fills them later. Each display or "my muc" change invalidates the
 * options menu, so onPrepareOptionsMenu picks the visible item again from mAirline and the
 * provider's stored state.
 */
package de.quavitec.fmg.mucapp.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.model.Airline;
import de.quavitec.fmg.mucapp.provider.AirlineProvider;
import de.quavitec.fmg.mucapp.provider.AirlineProviderImpl;
import de.quavitec.fmg.mucapp.ui.util.BetterAsyncTaskLoader;
import de.quavitec.fmg.mucapp.ui.util.ContactView;

/**
 * Shows the details on a selected airline.
 */
public class AirlineDetailsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Airline> {

    // Updatable layout elements
    private TextView mAirlineName;
    private TextView mAirlineDispatchAreaText;
    private TextView mAirlineIataContent;
    private TextView mAirlineDispatchAreaContent;
    private TextView mAirlinePreEveCheckInContent;
    private TextView mAirlineDispatchAgentContent;
    /**
     * Fills the contact rows inside the contactInclude sub-layout; a new instance is built on each
     * onCreateView, so it always points at the current view.
     */
    private ContactView mContactView;

    // Selected airline
    private Airline mAirline = null;

    // Flag, if View was created
    private boolean mViewCreated = false;

    // Provides access to airline info
    private AirlineProviderImpl mAirlineProvider;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Action bar menu items are used
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The add, remove and isAdded helpers only use this provider once mAirline is non-null.
        mAirlineProvider = AirlineProviderImpl.getInstance(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.mymuc_item, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem add = menu.findItem(R.id.action_myMucAdd);
        MenuItem remove = menu.findItem(R.id.action_myMucMinus);

        // There are three cases. With a loaded airline that is already added, only the remove item
        // shows. With a loaded airline that is not added, only the add item shows. With no airline
        // (before a load, or when none was found), both items are hidden and disabled.
        boolean showMyMuc = showMyMuc();
        boolean addedMyMuc = isAddedToMyMuc();
        if (showMyMuc && addedMyMuc) {
            add.setVisible(false);
            add.setEnabled(false);
            remove.setVisible(true);
            remove.setEnabled(true);
        } else if (showMyMuc && !addedMyMuc) {
            add.setVisible(true);
            add.setEnabled(true);
            remove.setVisible(false);
            remove.setEnabled(false);
        } else {
            add.setVisible(false);
            add.setEnabled(false);
            remove.setVisible(false);
            remove.setEnabled(false);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true for the two "my muc" ids; any other item is passed on to the superclass,
        // which decides the result.
        boolean handled = true;

        switch (item.getItemId()) {
        case R.id.action_myMucAdd:
            addToMyMuc();
            break;

        case R.id.action_myMucMinus:
            removeFromMyMuc();
            break;

        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }

        return handled;
    }

    /**
     * Determines if the "my muc" items should be shown.
     * 
     * @return if items should be shown
     */
    private boolean showMyMuc() {
        return mAirline != null;
    }

    /**
     * Determines, if current airline is set a "my muc".
     * 
     * @return if added or not
     */
    private boolean isAddedToMyMuc() {
        // The null check keeps the provider from being queried before an airline is loaded or
        // after a lookup found nothing.
        return mAirline == null ? false : mAirlineProvider.isAddedMyMuc(mAirline.getInternalId());
    }

    /**
     * Add current airline to "my muc".
     */
    private void addToMyMuc() {
        if (mAirline != null) {
            // changeMyMuc reports success: a failure shows a long toast and a success a short one.
            boolean success = mAirlineProvider.changeMyMuc(mAirline.getInternalId(), true);
            if (!success) {
                Toast.makeText(getActivity(), R.string.my_muc_changeState_failed, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), R.string.my_muc_changeState_added, Toast.LENGTH_SHORT).show();
            }
        }
        // The menu is invalidated even when no airline is set or the change failed, so the items
        // always reflect the provider's current state.
        myMucStateChanged();
    }

    /**
     * Remove current airline from "my muc".
     */
    private void removeFromMyMuc() {
        if (mAirline != null) {
            boolean success = mAirlineProvider.changeMyMuc(mAirline.getInternalId(), false);
            if (!success) {
                Toast.makeText(getActivity(), R.string.my_muc_changeState_failed, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), R.string.my_muc_changeState_removed, Toast.LENGTH_SHORT).show();
            }
        }
        myMucStateChanged();
    }

    /**
     * React on a changes in my muc state.
     */
    private void myMucStateChanged() {
        // getActivity() is null while the fragment is detached, and then the refresh is skipped.
        // supportInvalidateOptionsMenu leads to onPrepareOptionsMenu running again.
        FragmentActivity activity = getActivity();
        if (activity != null)
            activity.supportInvalidateOptionsMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_airline_details, container, false);

        // Remark: base layout fragment_airline_details.xml uses <include>, so search 1-level deep
        View includeRoot = view.findViewById(R.id.linearLayout);
        mAirlineName = (TextView) includeRoot.findViewById(R.id.airlineName);
        // getTextSize returns pixels, so the name grows by 2 px, for example from 30 px to 32 px.
        // This happens once per inflated view, because each onCreateView starts from the layout's
        // size.
        mAirlineName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mAirlineName.getTextSize() + 2);
        mAirlineDispatchAreaText = (TextView) includeRoot.findViewById(R.id.airlineDispatchAreaText);
        mAirlineIataContent = (TextView) includeRoot.findViewById(R.id.iataContent);
        mAirlineDispatchAreaContent = (TextView) includeRoot.findViewById(R.id.dispatchAreaContent);
        mAirlinePreEveCheckInContent = (TextView) includeRoot.findViewById(R.id.preEveCheckInContent);
        mAirlineDispatchAgentContent = (TextView) includeRoot.findViewById(R.id.dispatchAgentContent);

        // Prepare contact view for later usage
        View contactRoot = includeRoot.findViewById(R.id.contactInclude);
        mContactView = new ContactView();
        mContactView.init(contactRoot);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The flag is set before showing details, so a load finishing afterwards writes straight
        // into the views. onDestroyView clears it again, so results that arrive with no view are
        // only stored.
        mViewCreated = true;
        showAirlineDetails();
    }

    @Override
    public void onDestroyView() {
        // Cleared before the view goes away so onLoadFinished no longer touches the released
        // TextViews.
        mViewCreated = false;

        super.onDestroyView();
    }

    /**
     * Shows details about the selected airline, if available.
     */
    private void showAirlineDetails() {
        // Runs before the null check, so the menu is refreshed even when no airline is available
        // yet.
        myMucStateChanged();

        if (mAirline != null) {

            // Show selected airline details
            mAirlineName.setText(mAirline.getName());
            mAirlineDispatchAreaText.setText(mAirline.getDescription());

            // Contact infos are shown via dedicated handler class
            mContactView.setContactInfos(mAirline.getContactInfo());
            mAirlineIataContent.setText(mAirline.getIata());
            mAirlineDispatchAreaContent.setText(mAirline.getDispatchArea());
            mAirlinePreEveCheckInContent.setText(mAirline.getPrevEveCheckIn());
            mAirlineDispatchAgentContent.setText(mAirline.getDispatchAgent());
        }
    }

    /**
     * Trigger detection of the airline details.
     * 
     * @param airlineId
     *            identifies the airline
     */
    public void setAirline(long airlineId) {
        Bundle bundle = new Bundle();
        bundle.putLong(AirlineDetailLoader.BUNDLE_AIRLINE_ID, airlineId);

        // restartLoader with the fixed id 1 replaces any load still running for an earlier
        // airline, so only the latest selection is delivered. forceLoad then requests the fetch
        // explicitly.
        Loader<Airline> airlineLoader = getLoaderManager().restartLoader(1, bundle,
                this);
        airlineLoader.forceLoad();
    }

    @Override
    public Loader<Airline> onCreateLoader(int identifier, Bundle data) {
        return new AirlineDetailLoader(getActivity(), data);
    }

    @Override
    public void onLoadFinished(Loader<Airline> loader, Airline airline) {
        // A null result is stored as well. This hides both menu items through showAirlineDetails,
        // while the text views keep whatever they showed before.
        mAirline = airline;
        if (mViewCreated) {
            showAirlineDetails();
        }

        if (airline == null) {
            Toast.makeText(getActivity(), R.string.airlineDetails_notfound, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onLoaderReset(Loader<Airline> loader) {
        // nop
    }

    /**
     * Detects Airline details asynchronously.
     */
    private static class AirlineDetailLoader extends BetterAsyncTaskLoader<Airline> {
        /**
         * This key is shared by setAirline, which writes it, and the constructor, which requires
         * it.
         */
        public static final String BUNDLE_AIRLINE_ID = "bundleAirlineId";

        // Internal airline identifier
        private final long id;

        /**
         * @param context
         *            the context
         * @param args
         *            the args
         */
        public AirlineDetailLoader(Context context, Bundle args) {
            super(context);

            // Check parameter
            if (args == null || !args.containsKey(BUNDLE_AIRLINE_ID)) {
                // The loader cannot be built without an id; onCreateLoader always passes the
                // bundle that setAirline created.
                throw new IllegalArgumentException("Bundle must contain airline id!");
            }
            id = args.getLong(BUNDLE_AIRLINE_ID);
        }

        @Override
        protected void releaseResources(Airline data) {
            // nop
        }

        @Override
        public Airline loadInBackground() {
            AirlineProvider airlineProvider = AirlineProviderImpl.getInstance(getContext());
            // Runs on a background thread. A null return reaches onLoadFinished, which treats it
            // as "not found" and shows a toast.
            return airlineProvider.getAirlineById(id);
        }

    }

}
