/*
 * Shows a user's saved airport items as an expandable list and lets the user edit, reorder and
 * remove them. A fixed settings group always comes first, followed by one group for each kind of
 * saved item that is not empty. Each load goes through a loader whose background work fills the
 * shared MyMucManager singleton; the adapter then reads its lists straight from that manager. The
 * manager's lists must therefore be loaded before the adapter is asked for groups or children.
 * Edit mode is kept in one fragment field that the toggle button flips. The adapter reads it to
 * show or hide drag icons and remove buttons and to attach or detach the drag-and-drop listeners
 * on the list view. Every remove or reorder is written to the manager and then triggers a fresh
 * load, which calls notifyDataSetChanged.
 */
package de.quavitec.fmg.mucapp.ui.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.dragdrop.listview.DragListener;
import com.android.dragdrop.listview.DragNDropAdapter;
import com.android.dragdrop.listview.DropListener;
import com.android.dragdrop.listview.RemoveListener;

import de.quavitec.fmg.mucapp.GcmManager;
import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.model.Airline;
import de.quavitec.fmg.mucapp.model.ArrivalFlight;
import de.quavitec.fmg.mucapp.model.CommercialObject;
import de.quavitec.fmg.mucapp.model.Coupon;
import de.quavitec.fmg.mucapp.model.DepartureFlight;
import de.quavitec.fmg.mucapp.model.Flight;
import de.quavitec.fmg.mucapp.model.FlightSearchParams;
import de.quavitec.fmg.mucapp.model.News;
import de.quavitec.fmg.mucapp.model.ParkingSpot;
import de.quavitec.fmg.mucapp.model.RentalCarService;
import de.quavitec.fmg.mucapp.model.SafetyInformation;
import de.quavitec.fmg.mucapp.provider.FlightProvider;
import de.quavitec.fmg.mucapp.provider.MyMucManager;
import de.quavitec.fmg.mucapp.provider.MyMucManagerImpl;
import de.quavitec.fmg.mucapp.ui.util.BetterAsyncTaskLoader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Fragment that also acts as child-click handler and loader callback for its own single loader (id
 * 1), so restarting that loader always routes results back to onLoadFinished here.
 */
public class MyMucFragment extends ExpandableListFragment implements ExpandableListView.OnChildClickListener,
        LoaderManager.LoaderCallbacks<Void> {

    /**
     * Group kinds the list can show; PROPERTIES is the settings group that always sits at position
     * 0, and the others appear only while the manager holds items of that kind.
     */
    public enum GroupType {
        PROPERTIES, SAFETYINFORMATION,
        FLIGHTS, AIRLINES,
        PARKINGSPOT,
        SHOPPING, GASTRONOMY, SERVICES,
        NEWS, RENTALCAR,
        COUPONS, FLIGHTSEARCH
    }

    /**
     * Callback the host registers to learn which saved item was tapped; it receives the item's
     * group kind together with the object returned by getChild.
     */
    public interface MyMucItemSelectedListener {

        /**
         * Receives the model object for data groups, for example a Flight for FLIGHTS or a
         * CommercialObject for SHOPPING, GASTRONOMY and SERVICES.
         */
        public void onItemSelected(GroupType groupType, Object o);

    }

    /**
     * Toggle from the wrapper layout; its checked state starts at true while edit mode starts off,
     * and each change flips mEditMode rather than copying isChecked.
     */
    private ToggleButton mEditModeButton;

    /**
     * Shared with the adapter: it decides whether rows show drag icons and remove buttons and
     * whether getGroupCount attaches the drag and drop listeners.
     */
    private boolean mEditMode = false;

    private MyMucAdapter mListAdapter;

    private MyMucItemSelectedListener mListener;

    /**
     * Singleton that owns all saved items; the loader fills it and the adapter reads from it, so
     * both see the same lists.
     */
    private MyMucManager mMyMucManager;

    /**
     * Lets only the first onResume hide the list while loading; later resumes reload behind the
     * visible list.
     */
    private boolean firstLoad = true;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Reloads on every resume, so changes made on other screens show up when the user returns.
     */
    @Override
    public void onResume() {
        // true on the first resume hides the list until onLoadFinished calls setListShown(true).
        loadData(firstLoad);
        firstLoad = false;
        super.onResume();
    }

    /**
     * Creates the manager and adapter before any view exists; the adapter constructor needs
     * getActivity(), which is available once onCreate runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMyMucManager = MyMucManagerImpl.getInstance(this.getActivity());

        mListAdapter = new MyMucAdapter();
    }

    /**
     * Wires the adapter and drag callbacks once the list view exists; dragging starts disabled
     * because mEditMode is false at this point.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter was created in onCreate, so it survives view recreation and only needs to be
        // attached again.
        setListAdapter(mListAdapter);

        // Rows are tapped, not kept selected; taps go through onChildClick instead.
        getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);

        // Hide expander icon
        getExpandableListView().setGroupIndicator(null);

        // Enable Drag & Drop
        if (getExpandableListView() != null) {
            // These listeners are set again or cleared by the adapter's getGroupCount according to
            // mEditMode, so this only covers the state before the first layout.
            getExpandableListView().setDropListener(mDropListener);
            getExpandableListView().setRemoveListener(mRemoveListener);
            getExpandableListView().setDragListener(mDragListener);
            getExpandableListView().setAllowDrag(mEditMode);

            getExpandableListView().setOnChildClickListener(this);
        }
    }

    /**
     * Places the list from the parent fragment inside the fragment_mymuc layout, which also holds
     * the edit toggle.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's own view, which holds the expandable list and its progress state, is added
        // to the wrapper below instead of being returned directly.
        View superView = super.onCreateView(inflater, container, savedInstanceState);

        // --- load the view files ---
        View listWrapper = inflater.inflate(R.layout.fragment_mymuc, null);

        mEditModeButton = (ToggleButton) listWrapper.findViewById(R.id.toggleEditMode);
        if (mEditModeButton != null) {
            mEditModeButton.setClickable(true);
            // Set before the listener is attached, so this initial state does not flip mEditMode.
            mEditModeButton.setChecked(true);
            mEditModeButton
                    .setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                boolean isChecked) {

                            // Re-setting the same state causes no further callback, because
                            // CompoundButton only notifies listeners when the state actually
                            // changes.
                            mEditModeButton.setChecked(isChecked);

                            // Flips instead of using isChecked. With the start state checked and
                            // edit mode off, unchecked means editing and checked means normal
                            // view.
                            mEditMode = !mEditMode;
                            // Redraws visible rows so their drag icons and remove buttons follow
                            // the new mode at once.
                            getExpandableListView().invalidateViews();
                            getExpandableListView().setAllowDrag(mEditMode);

                            // On entering edit mode, opens group 1 (the first data group) when
                            // nothing beyond the settings group is open, so there are rows to
                            // edit. With only the settings group present, the count is 1 and
                            // nothing is expanded.
                            if (mEditMode && (mListAdapter.getGroupCount() >= 2)
                                    && !areAnyGroupsExpanded()) {
                                getExpandableListView().expandGroup(1);
                            }
                        }
                    });
        }

        LinearLayout linLayout = (LinearLayout) listWrapper.findViewById(R.id.linearLayoutInclude);
        linLayout.addView(superView);

        return listWrapper;
    }

    /**
     * Ignores null, so once set the listener cannot be cleared through this method.
     */
    public void setOnItemSelecetdListener(MyMucItemSelectedListener l) {
        if (l == null)
            return;
        mListener = l;
    }

    /**
     * check if any group view except the first one is expanded
     */
    private boolean areAnyGroupsExpanded() {
        boolean blnReturn = false;
        ExpandableListView listView = getExpandableListView();
        if (listView != null) {
            for (int i = 1; i < mListAdapter.getGroupCount(); i++) {
                if (listView.isGroupExpanded(i)) {
                    return true;
                }
            }
        }

        // Reached only when no group after index 0 is expanded or the list view is missing, so it
        // always returns false here.
        return blnReturn;
    }

    /**
     * Deletes one saved item from the manager according to its group kind. The object must be of
     * the class that the group's case casts to, or a ClassCastException follows.
     */
    private void removeItem(GroupType groupType, Object removIt) {

        // PROPERTIES has no case, so a removal request for a settings row changes nothing but
        // still reloads.
        switch (groupType) {
            case SAFETYINFORMATION: {
                SafetyInformation safetyInformation = (SafetyInformation) removIt;
                mMyMucManager.removeSafetyInformation(safetyInformation);
            }
                break;

            case FLIGHTS: {
                Flight flight = (Flight) removIt;
                mMyMucManager.removeFlight(flight);
            }

                break;

            case AIRLINES: {
                Airline airline = (Airline) removIt;
                mMyMucManager.removeAirline(airline);
            }
                break;

            // The three commercial groups share one list type and removal call; the manager tells
            // them apart by the object's own commercial type.
            case GASTRONOMY:
            case SHOPPING:
            case SERVICES: {
                CommercialObject cObject = (CommercialObject) removIt;
                mMyMucManager.removeCommercialObject(cObject);
            }
                break;
            case COUPONS: {
                Coupon coupon = (Coupon) removIt;
                mMyMucManager.removeCoupon(coupon);
            }

                break;
            case NEWS: {
                News news = (News) removIt;
                mMyMucManager.removeNews(news);
            }
                break;
            case RENTALCAR: {
                RentalCarService rcService = (RentalCarService) removIt;
                mMyMucManager.removeRentalCarService(rcService);
            }
                break;
            case PARKINGSPOT: {
                ParkingSpot parkingSpot = (ParkingSpot) removIt;
                mMyMucManager.removeParkingSpot(parkingSpot);
            }
                break;
            case FLIGHTSEARCH: {
                FlightSearchParams fsParam = (FlightSearchParams) removIt;
                mMyMucManager.removeFlightSearch(fsParam);
            }
                break;
        }

        // Reloads without hiding the list, so after the loader refreshes the manager, group counts
        // and the order of the groups array are rebuilt.
        loadData(false);
    }

    /**
     * Saves a new index for one item inside its own list; toPosition is a child index within the
     * same group, as computed by the adapter's onDrop.
     */
    private void moveItem(GroupType groupType, Object moveIt, int toPosition) {

        // PARKINGSPOT and PROPERTIES have no case here, so dropping those rows leaves the saved
        // order as it was, though the list still reloads.
        switch (groupType) {
            case SAFETYINFORMATION: {
                SafetyInformation safetyInformation = (SafetyInformation) moveIt;
                mMyMucManager.reorderSafetyInformation(safetyInformation, toPosition);
            }
                break;

            case FLIGHTS: {
                Flight flight = (Flight) moveIt;
                mMyMucManager.reorderFlight(flight, toPosition);
            }

                break;

            case AIRLINES: {
                Airline airline = (Airline) moveIt;
                mMyMucManager.reorderAirline(airline, toPosition);
            }
                break;

            case GASTRONOMY:
            case SHOPPING:
            case SERVICES: {
                CommercialObject cObject = (CommercialObject) moveIt;
                mMyMucManager.reorderCommercialObject(cObject, toPosition);
            }
                break;
            case COUPONS: {
                Coupon coupon = (Coupon) moveIt;
                mMyMucManager.reorderCoupon(coupon, toPosition);
            }

                break;
            case NEWS: {
                News news = (News) moveIt;
                mMyMucManager.reorderNews(news, toPosition);
            }
                break;
            case RENTALCAR: {
                RentalCarService rcService = (RentalCarService) moveIt;
                mMyMucManager.reorderRentalCarService(rcService, toPosition);
            }
                break;
            case FLIGHTSEARCH: {
                FlightSearchParams fsParams = (FlightSearchParams) moveIt;
                mMyMucManager.reorderFlightSearch(fsParams, toPosition);
            }
                break;
        }

        // The reload is what makes the moved row appear at its new index; the adapter holds no
        // copy of the order.
        loadData(false);
    }

    /**
     * Restarting loader 1 drops any running load and starts a new one. Its result arrives in
     * onLoadFinished, which refreshes the adapter.
     */
    private void loadData(boolean hiddenReload) {
        // true only on the first resume; removals and moves pass false so the list stays on screen
        // during the refresh.
        if (hiddenReload)
            setListShown(false);

        getLoaderManager().restartLoader(1, null, this);
    }

    /**
     * Static so the background load holds no reference to the fragment; it reaches the data
     * through the manager singleton instead.
     */
    private static class MyMucDataLoader extends BetterAsyncTaskLoader<Void> {

        public MyMucDataLoader(Context context) {
            super(context);
        }

        /**
         * Nothing to release because the loader delivers no data object.
         */
        @Override
        protected void releaseResources(Void data) {

        }

        /**
         * Runs off the main thread and fills the shared manager's lists; the Void result only
         * signals that loading finished.
         */
        @Override
        public Void loadInBackground() {
            MyMucManager mManager = MyMucManagerImpl.getInstance(getContext());
            mManager.loadData();
            return null;
        }

    }

    /**
     * Adapter whose groups come from the groups array, rebuilt in getGroupCount, and whose
     * children are read on demand from the manager. It also handles drops forwarded by the
     * fragment's drop listener.
     */
    private class MyMucAdapter extends DragNDropAdapter {

        /**
         * View type ids must lie in 0 to MY_MUC_ROW_TYPE_COUNT - 1 so the list view can keep a
         * separate recycling pool for each row layout.
         */
        private static final int MY_MUC_ROW_TYPE_AIRLINE = 4;

        private static final int MY_MUC_ROW_TYPE_BOOL = 1;

        private static final int MY_MUC_ROW_TYPE_COUNT = 6;

        private static final int MY_MUC_ROW_TYPE_COUPONS = 5;

        private static final int MY_MUC_ROW_TYPE_FLIGHT = 3;

        private static final int MY_MUC_ROW_TYPE_SIMPLE_TITLE = 0;

        private static final int MY_MUC_ROW_TYPE_TWOLINES = 2;

        /**
         * Returned by getChildType only for a group kind that has no case there.
         */
        private static final int MY_MUC_ROW_TYPE_UNKNOWN = -1;

        /**
         * Index 0 always stays PROPERTIES; getGroupCount overwrites entries from index 1 onward,
         * so this initial order is replaced on the first count.
         */
        private GroupType[] groups = new GroupType[]{GroupType.PROPERTIES,
                GroupType.SAFETYINFORMATION,
                GroupType.FLIGHTS,
                GroupType.FLIGHTSEARCH,
                GroupType.AIRLINES,
                GroupType.PARKINGSPOT,
                GroupType.SERVICES,
                GroupType.SHOPPING,
                GroupType.GASTRONOMY,
                GroupType.NEWS,
                GroupType.RENTALCAR,
                GroupType.COUPONS

        };

        /**
         * Formats with the device's 12 or 24 hour setting, set to Munich time so flight times read
         * as local airport time.
         */
        private DateFormat mDateFormatTime;
        private DateFormat mDateFormatDate;

        /**
         * Builds both formatters once per adapter so row binding does not create new formatters
         * for each row.
         */
        @SuppressLint("SimpleDateFormat")
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        private MyMucAdapter() {
            // Both formatters use this zone, so a departure stored as an instant is shown in
            // airport local time whatever the phone's own zone is.
            TimeZone munichTz = TimeZone.getTimeZone("Europe/Berlin");

            mDateFormatTime = android.text.format.DateFormat.getTimeFormat(getActivity());
            mDateFormatTime.setTimeZone(munichTz);

            String pattern;

            // API 18 and above can derive a locale-correct month and day pattern from the skeleton
            // "MMMd". Older devices fall back to a pattern stored in string resources.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                pattern = android.text.format.DateFormat.getBestDateTimePattern(
                        Locale.getDefault(), "MMMd");
            } else {
                pattern = getText(R.string.datepattern_mmmd).toString();
            }
            mDateFormatDate = new SimpleDateFormat(pattern);
            mDateFormatDate.setTimeZone(munichTz);
        }

        /**
         * Resolves a position to its item. For PROPERTIES this is one of three label strings; for
         * the others it is the manager list entry at childPosition, so the position must be below
         * that list's size.
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {

            Object oReturn = null;
            GroupType groupType = getGroup(groupPosition);

            switch (groupType) {
                case PROPERTIES:
                    // Settings rows in fixed order: 0 is the header title, 1 the coupon push
                    // switch, and any other position the news push switch.
                    if (childPosition == 0) {
                        oReturn = getResources().getString(R.string.my_muc_options_push_title);
                    } else if (childPosition == 1) {
                        oReturn = getResources().getString(R.string.my_muc_options_push_coupons);
                    } else {
                        oReturn = getResources().getString(R.string.my_muc_options_push_news);
                    }
                    break;

                case SAFETYINFORMATION:
                    oReturn = mMyMucManager.getSafetyInfotmations().get(childPosition);
                    break;

                case FLIGHTS:
                    oReturn = mMyMucManager.getFlights().get(childPosition);
                    break;

                case AIRLINES:
                    oReturn = mMyMucManager.getAirlines().get(childPosition);
                    break;

                case GASTRONOMY:
                    oReturn = mMyMucManager.getCommercialObjects(
                            CommercialObject.CommercialType.GASTRONOMIE).get(childPosition);
                    break;

                case SHOPPING:
                    oReturn = mMyMucManager.getCommercialObjects(
                            CommercialObject.CommercialType.SHOPPING).get(childPosition);
                    break;
                case SERVICES:
                    oReturn = mMyMucManager.getCommercialObjects(
                            CommercialObject.CommercialType.SERVICES).get(childPosition);
                    break;

                case COUPONS:
                    oReturn = mMyMucManager.getCoupons().get(childPosition);
                    break;

                case NEWS:
                    oReturn = mMyMucManager.getNews().get(childPosition);
                    break;
                case RENTALCAR:
                    oReturn = mMyMucManager.getRentalCarServices().get(childPosition);
                    break;
                case PARKINGSPOT:
                    oReturn = mMyMucManager.getParkingSpots().get(childPosition);
                    break;

                case FLIGHTSEARCH:
                    oReturn = mMyMucManager.getFlightSearchs().get(childPosition);
                    break;
            }

            return oReturn;
        }

        /**
         * Position-based ids, which change when items move; hasStableIds returns false to match.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * Binds a child row in two steps: first choose or inflate a layout by view type, then fill
         * it by group kind, then set the edit controls.
         */
        @SuppressLint("CutPasteId")
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {

            // The list view only passes in a convertView from the same type pool, so a recycled
            // view already has the layout this type needs.
            int viewType = getChildType(groupPosition, childPosition);

            switch (viewType) {
                case MY_MUC_ROW_TYPE_SIMPLE_TITLE:
                    if (convertView == null)
                        convertView = getActivity().getLayoutInflater().inflate(
                                R.layout.my_muc_simple_title, null);
                    break;
                case MY_MUC_ROW_TYPE_BOOL:
                    if (convertView == null)
                        convertView = getActivity().getLayoutInflater().inflate(
                                R.layout.my_muc_bool_item, null);
                    break;
                case MY_MUC_ROW_TYPE_TWOLINES:
                    if (convertView == null)
                        convertView = getActivity().getLayoutInflater().inflate(
                                R.layout.my_muc_my_muc_two_lines_item, null);
                    break;
                case MY_MUC_ROW_TYPE_FLIGHT:
                    if (convertView == null)
                        convertView = getActivity().getLayoutInflater().inflate(
                                R.layout.my_muc_flight_item, null);
                    break;
                case MY_MUC_ROW_TYPE_AIRLINE:
                    if (convertView == null)
                        convertView = getActivity().getLayoutInflater().inflate(
                                R.layout.my_muc_airline_item, null);
                    break;
                case MY_MUC_ROW_TYPE_COUPONS:
                    if (convertView == null)
                        convertView = getActivity().getLayoutInflater().inflate(
                                R.layout.my_muc_simple_title, null);

                    break;

            }

            // This second switch assumes the layout chosen above has the view ids it looks up. For
            // example, FLIGHTS rows use my_muc_flight_item, which has flightTime and flightNumber.
            GroupType groupType = getGroup(groupPosition);

            switch (groupType) {
                case PROPERTIES: {

                    // Child 0 uses the simple title layout; children 1 and 2 use the bool layout
                    // with a title and a checkBox.
                    if (childPosition == 0) {
                        TextView pushText = (TextView) convertView.findViewById(R.id.title);
                        pushText.setText(getResources().getString(R.string.my_muc_options_push_title));

                    } else if (childPosition == 1) {

                        TextView couponsText = (TextView) convertView.findViewById(R.id.toggleTitle);
                        couponsText.setText(getResources().getString(
                                R.string.my_muc_options_push_coupons));
                        CompoundButton toggleButton = (CompoundButton) convertView
                                .findViewById(R.id.checkBox);
                        boolean pushingCoupons = mMyMucManager.isPushingCoupons();
                        // Clears the old listener first. A recycled row would otherwise run the
                        // previous row's listener when setChecked restores the saved state below.
                        toggleButton.setOnCheckedChangeListener(null);
                        toggleButton.setChecked(pushingCoupons);
                        toggleButton
                                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView,
                                            boolean isChecked) {
                                        // Turning a push option on needs a successful push
                                        // registration. Turning it off needs none and is saved
                                        // directly.
                                        GcmManager gcmManager = GcmManager
                                                .getInstance(getActivity());
                                        if (isChecked
                                                && gcmManager.checkAndRegister(getActivity(), true)) {
                                            mMyMucManager.setPushingCoupons(isChecked);
                                        } else if (isChecked) {
                                            // Undoes the check when registration fails. This
                                            // setChecked(false) calls this same listener with
                                            // false, which saves pushing as off.
                                            buttonView.setChecked(false);
                                            // Rebinds rows so the switch shows the saved state
                                            // again.
                                            notifyDataSetChanged();

                                            Toast.makeText(
                                                    getActivity(),
                                                    R.string.notify_error_chgsettings,
                                                    Toast.LENGTH_LONG).show();
                                        } else if (!isChecked) {
                                            mMyMucManager.setPushingCoupons(false);
                                        }

                                    }
                                });

                    } else {

                        // Same flow as the coupon switch above, but for news pushes.
                        TextView newsText = (TextView) convertView.findViewById(R.id.toggleTitle);
                        newsText.setText(getResources().getString(R.string.my_muc_options_push_news));
                        CompoundButton toggleButton = (CompoundButton) convertView
                                .findViewById(R.id.checkBox);
                        boolean pushingNews = mMyMucManager.isPushingNews();
                        toggleButton.setOnCheckedChangeListener(null);
                        toggleButton.setChecked(pushingNews);
                        toggleButton
                                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView,
                                            boolean isChecked) {
                                        GcmManager gcmManager = GcmManager
                                                .getInstance(getActivity());
                                        if (isChecked
                                                && gcmManager.checkAndRegister(getActivity(), true)) {
                                            mMyMucManager.setPushingNews(isChecked);
                                        } else if (isChecked) {
                                            buttonView.setChecked(false);
                                            notifyDataSetChanged();

                                            Toast.makeText(
                                                    getActivity(),
                                                    R.string.notify_error_chgsettings,
                                                    Toast.LENGTH_LONG).show();
                                        } else if (!isChecked) {
                                            mMyMucManager.setPushingNews(false);
                                        }

                                    }
                                });
                    }

                }
                    break;
                case SAFETYINFORMATION: {
                    SafetyInformation safetyInfo = (SafetyInformation) getChild(groupPosition,
                            childPosition);

                    TextView titleTextSafe = (TextView) convertView.findViewById(R.id.title);
                    titleTextSafe.setText(safetyInfo.getTitle());
                    break;
                }

                // Builds the flight row from optional parts. Time, number and status are written
                // only when present, while the route line is always written.
                case FLIGHTS: {

                    Flight flight = (Flight) getChild(groupPosition, childPosition);

                    if (flight.getStt() != null) {
                        TextView dateText = (TextView) convertView.findViewById(R.id.flightTime);
                        StringBuffer buffer = new StringBuffer();
                        // Date and time are joined with " // ", for example "Mar 5 // 14:30" in an
                        // English locale with a 24 hour clock.
                        buffer.append(mDateFormatDate.format(flight.getStt()));
                        buffer.append(" // ");
                        buffer.append(mDateFormatTime.format(flight.getStt()));
                        dateText.setText(buffer.toString());
                    }

                    if (!TextUtils.isEmpty(flight.getFnr())) {
                        TextView flightNrText = (TextView) convertView
                                .findViewById(R.id.flightNumber);
                        StringBuffer flightNrBuffer = new StringBuffer();
                        flightNrBuffer.append(getResources().getString(R.string.flightNumber));
                        flightNrBuffer.append(" ");
                        flightNrBuffer.append(flight.getFnr());
                        flightNrText.setText(flightNrBuffer.toString());
                    }

                    TextView fromToText = (TextView) convertView.findViewById(R.id.flightFromTo);
                    StringBuffer fromToBuffer = new StringBuffer();
                    // The route reads "from X to Y". Munich fills in for the side that the
                    // flight's class does not supply.
                    fromToBuffer.append(getResources().getString(R.string.my_muc_flight_from));
                    fromToBuffer.append(" ");

                    // An ArrivalFlight supplies the origin and lands in Munich, so the destination
                    // below becomes Munich. An empty origin leaves a blank between the two labels.
                    if (ArrivalFlight.class.isAssignableFrom(flight.getClass())) {
                        ArrivalFlight aFlight = (ArrivalFlight) flight;
                        if (!TextUtils.isEmpty(aFlight.getOrigin())) {
                            fromToBuffer.append(aFlight.getOrigin());
                        }

                    } else {
                        fromToBuffer.append(getResources().getString(R.string.munich));
                    }

                    fromToBuffer.append(" ");
                    fromToBuffer.append(getResources().getString(R.string.my_muc_flight_to));
                    fromToBuffer.append(" ");

                    // A DepartureFlight supplies the destination; any other flight gets Munich
                    // here, just as non-arrivals got Munich as their origin above.
                    if (DepartureFlight.class.isAssignableFrom(flight.getClass())) {
                        DepartureFlight aFlight = (DepartureFlight) flight;

                        if (!TextUtils.isEmpty(aFlight.getDestination())) {
                            fromToBuffer.append(aFlight.getDestination());
                        }
                    } else {
                        fromToBuffer.append(getResources().getString(R.string.munich));
                    }

                    fromToText.setText(fromToBuffer.toString());

                    if (!TextUtils.isEmpty(flight.getStatus())) {
                        TextView statusText = (TextView) convertView
                                .findViewById(R.id.flightStatus);

                        StringBuffer statusBuffer = new StringBuffer();
                        statusBuffer.append(getResources().getString(R.string.flightStatus));
                        statusBuffer.append(" ");
                        statusBuffer.append(flight.getStatus());

                        statusText.setText(statusBuffer.toString());
                    }

                    // Asked of the manager for each bind, so the push label follows the current
                    // push registration for this flight.
                    boolean pushing = mMyMucManager.isFlightPushing(flight);

                    TextView pushText = (TextView) convertView.findViewById(R.id.flightPush);
                    if (pushing) {
                        pushText.setText(getString(R.string.my_muc_flight_push_active));
                    } else {
                        pushText.setText(getString(R.string.my_muc_flight_push_inactive));
                    }

                    break;
                }
                case AIRLINES: {

                    Airline airline = (Airline) getChild(groupPosition, childPosition);

                    TextView airlineText = (TextView) convertView.findViewById(R.id.airlineTitle);
                    if (!TextUtils.isEmpty(airline.getName()))
                        airlineText.setText(airline.getName());

                    break;
                }
                case GASTRONOMY:
                case SHOPPING:
                case SERVICES: {

                    CommercialObject cObject = (CommercialObject) getChild(groupPosition,
                            childPosition);

                    if (!TextUtils.isEmpty(cObject.getName())) {

                        TextView commercialText = (TextView) convertView.findViewById(R.id.line1);
                        commercialText.setText(cObject.getName());

                    }

                    TextView commercialLocationText = (TextView) convertView
                            .findViewById(R.id.line2);

                    // Location and detail are joined with one space, and the space is added only
                    // when a location exists, so a lone detail has no leading space.
                    StringBuffer cOBuffer = new StringBuffer();
                    if (!TextUtils.isEmpty(cObject.getLocation())) {
                        cOBuffer.append(cObject.getLocation());
                        cOBuffer.append(" ");
                    }

                    if (!TextUtils.isEmpty(cObject.getLocationDetail())) {
                        cOBuffer.append(cObject.getLocationDetail());
                    }

                    commercialLocationText.setText(cOBuffer.toString());
                    break;
                }

                case COUPONS: {

                    Coupon coupon = (Coupon) getChild(groupPosition, childPosition);

                    TextView couponTitle = (TextView) convertView.findViewById(R.id.line1);

                    if (!TextUtils.isEmpty(coupon.getName()))
                        couponTitle.setText(coupon.getName());

                    TextView couponTime = (TextView) convertView.findViewById(R.id.line2);

                    if (coupon.getValidUntil() != null) {
                        couponTime.setText(mDateFormatDate.format(coupon.getValidUntil()));

                    }

                    break;

                }
                case NEWS: {
                    News news = (News) getChild(groupPosition, childPosition);

                    TextView titleTextNews = (TextView) convertView.findViewById(R.id.title);
                    titleTextNews.setText(news.getTitle());
                    break;
                }
                case RENTALCAR: {
                    RentalCarService rcService = (RentalCarService) getChild(groupPosition,
                            childPosition);

                    TextView titleTextRcService = (TextView) convertView.findViewById(R.id.title);
                    titleTextRcService.setText(rcService.getTitle());
                    break;

                }
                // Parking rows prefix the zone and the level with their labels, and each line is
                // written only when its value is not empty.
                case PARKINGSPOT: {
                    ParkingSpot pSpot = (ParkingSpot) getChild(groupPosition, childPosition);

                    TextView pSpotZone = (TextView) convertView.findViewById(R.id.line1);
                    if (!TextUtils.isEmpty(pSpot.getParkingZone())) {
                        pSpotZone.setText(getString(R.string.parking_parkzone) + " "
                                + pSpot.getParkingZone());
                    }

                    TextView pSpotLevel = (TextView) convertView.findViewById(R.id.line2);
                    if (!TextUtils.isEmpty(pSpot.getLevel())) {
                        pSpotLevel.setText(getString(R.string.parking_level_row) + " "
                                + pSpot.getLevel());
                    }

                    break;

                }
                case FLIGHTSEARCH: {
                    FlightSearchParams fsParams = (FlightSearchParams) getChild(groupPosition,
                            childPosition);

                    TextView fsparamsTitle = (TextView) convertView.findViewById(R.id.line1);
                    String top;
                    // Any type other than LANDING_FLIGHTS is labelled as departing.
                    if (fsParams.type == FlightProvider.Type.LANDING_FLIGHTS) {
                        top = getString(R.string.flight_landing) + ": " + fsParams.query;
                    } else {
                        top = getString(R.string.flight_starting) + ": " + fsParams.query;
                    }
                    fsparamsTitle.setText(top);

                    TextView fsparamsTime = (TextView) convertView.findViewById(R.id.line2);
                    // Starts empty so a recycled row loses a previous search's date when this
                    // search has none.
                    String bottom = "";
                    if (fsParams.date != null) {
                        bottom = getString(R.string.date) + ": "
                                + mDateFormatDate.format(fsParams.date);
                    }
                    fsparamsTime.setText(bottom);
                    break;
                }
            }

            // Not every row layout has a drag icon or remove button, hence the null checks.
            ImageView dragIcon = (ImageView) convertView.findViewById(R.id.dragIcon);
            if (dragIcon != null) {

                // In edit mode, every child except the settings header (group 0, child 0) shows
                // the drag handle.
                if (mEditMode && !((groupPosition == 0) && (childPosition == 0))) {
                    dragIcon.setVisibility(View.VISIBLE);

                } else {
                    dragIcon.setVisibility(View.GONE);
                }

            }

            // child rows can be removed
            final int group = groupPosition;
            final int child = childPosition;
            // no group can be removed
            ImageButton removeButton = (ImageButton) convertView.findViewById(R.id.removeButton);
            if (removeButton != null) {
                if (mEditMode && !((groupPosition == 0) && (childPosition == 0))) {
                    removeButton.setVisibility(View.VISIBLE);
                    removeButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // Looks up the group and child again when the button is tapped. The
                            // removal uses the adapter state at that moment, with the positions
                            // captured when the row was bound.
                            removeItem(getGroup(group), getChild(group, child));
                        }
                    });
                } else {
                    removeButton.setVisibility(View.GONE);
                    // Cleared so a recycled row outside edit mode cannot remove the item it showed
                    // before.
                    removeButton.setOnClickListener(null);
                }

            }

            return convertView;
        }

        /**
         * Must agree with getChild: PROPERTIES always has 3 rows, and the other groups have the
         * size of the manager's matching list.
         */
        @Override
        public int getChildrenCount(int groupPosition) {

            int retInt = 0;

            GroupType groupType = getGroup(groupPosition);

            switch (groupType) {
                case PROPERTIES:
                    retInt = 3;
                    break;
                case SAFETYINFORMATION:
                    retInt = mMyMucManager.getSafetyInfotmations().size();
                    break;
                case FLIGHTS:
                    retInt = mMyMucManager.getFlights().size();
                    break;
                case AIRLINES:
                    retInt = mMyMucManager.getAirlines().size();
                    break;
                case GASTRONOMY:
                    retInt = mMyMucManager.getCommercialObjects(
                            CommercialObject.CommercialType.GASTRONOMIE).size();
                    break;
                case SHOPPING:
                    retInt = mMyMucManager.getCommercialObjects(
                            CommercialObject.CommercialType.SHOPPING).size();
                    break;
                case SERVICES:
                    retInt = mMyMucManager.getCommercialObjects(
                            CommercialObject.CommercialType.SERVICES).size();
                    break;
                case COUPONS:
                    retInt = mMyMucManager.getCoupons().size();
                    break;

                case NEWS:
                    retInt = mMyMucManager.getNews().size();
                    break;
                case RENTALCAR:
                    retInt = mMyMucManager.getRentalCarServices().size();
                    break;
                case PARKINGSPOT:
                    retInt = mMyMucManager.getParkingSpots().size();
                    break;
                case FLIGHTSEARCH:
                    retInt = mMyMucManager.getFlightSearchs().size();
                    break;
            }

            return retInt;
        }

        /**
         * Valid only for positions below the last getGroupCount result. Entries after that index
         * can be stale from an earlier count.
         */
        @Override
        public GroupType getGroup(int groupPosition) {
            return groups[groupPosition];
        }

        /**
         * Besides counting, this rebuilds the groups array and attaches or detaches the drag
         * listeners. It runs on each count, so an edit mode change takes effect at the next
         * layout.
         */
        @Override
        public int getGroupCount() {

            if (mEditMode) {
                getExpandableListView().setDropListener(mDropListener);
                getExpandableListView().setRemoveListener(mRemoveListener);
                getExpandableListView().setDragListener(mDragListener);
                getExpandableListView().setAllowDrag(mEditMode);

            } else {
                getExpandableListView().setDropListener(null);
                getExpandableListView().setRemoveListener(null);
                getExpandableListView().setDragListener(null);
                getExpandableListView().setAllowDrag(mEditMode);

            }

            // Starts at 1 for the PROPERTIES group, which is always present and never overwritten.
            int groupCount = 1;

            // Next free slot in groups; it moves forward only for non-empty kinds, so shown groups
            // are packed without gaps.
            int groupNo = 1;

            // Kinds are checked in this fixed order, which sets the on-screen group order.
            // Example: with only flights and coupons saved, groups[1] = FLIGHTS, groups[2] =
            // COUPONS and the count is 3.
            if ((mMyMucManager.getSafetyInfotmations() != null)
                    && (!mMyMucManager.getSafetyInfotmations().isEmpty())) {
                groupCount++;
                groups[groupNo] = GroupType.SAFETYINFORMATION;
                groupNo++;

            }

            if ((mMyMucManager.getFlights() != null) && (!mMyMucManager.getFlights().isEmpty())) {
                groupCount++;
                groups[groupNo] = GroupType.FLIGHTS;
                groupNo++;

            }

            if ((mMyMucManager.getFlightSearchs() != null)
                    && (!mMyMucManager.getFlightSearchs().isEmpty())) {
                groupCount++;
                groups[groupNo] = GroupType.FLIGHTSEARCH;
                groupNo++;

            }

            if ((mMyMucManager.getAirlines() != null) && (!mMyMucManager.getAirlines().isEmpty())) {
                groupCount++;
                groups[groupNo] = GroupType.AIRLINES;
                groupNo++;

            }

            if ((mMyMucManager.getCommercialObjects(CommercialObject.CommercialType.GASTRONOMIE) != null)
                    && (!mMyMucManager.getCommercialObjects(CommercialObject.CommercialType.GASTRONOMIE).isEmpty())) {
                groupCount++;
                groups[groupNo] = GroupType.GASTRONOMY;
                groupNo++;
            }

            if ((mMyMucManager.getCommercialObjects(CommercialObject.CommercialType.SHOPPING) != null)
                    && (!mMyMucManager.getCommercialObjects(CommercialObject.CommercialType.SHOPPING).isEmpty())) {
                groupCount++;
                groups[groupNo] = GroupType.SHOPPING;
                groupNo++;
            }

            if ((mMyMucManager.getCommercialObjects(CommercialObject.CommercialType.SERVICES) != null)
                    && (!mMyMucManager.getCommercialObjects(CommercialObject.CommercialType.SERVICES).isEmpty())) {
                groupCount++;
                groups[groupNo] = GroupType.SERVICES;
                groupNo++;
            }

            if ((mMyMucManager.getParkingSpots() != null)
                    && (!mMyMucManager.getParkingSpots().isEmpty())) {
                groupCount++;
                groups[groupNo] = GroupType.PARKINGSPOT;
                groupNo++;

            }

            if ((mMyMucManager.getNews() != null) && (!mMyMucManager.getNews().isEmpty())) {
                groupCount++;
                groups[groupNo] = GroupType.NEWS;
                groupNo++;

            }

            if ((mMyMucManager.getRentalCarServices() != null)
                    && (!mMyMucManager.getRentalCarServices().isEmpty())) {
                groupCount++;
                groups[groupNo] = GroupType.RENTALCAR;
                groupNo++;

            }

            if ((mMyMucManager.getCoupons() != null) && (!mMyMucManager.getCoupons().isEmpty())) {
                groupCount++;
                groups[groupNo] = GroupType.COUPONS;
                groupNo++;
            }

            return groupCount;
        }

        /**
         * Group ids are positions, and they shift whenever a kind becomes empty or non-empty.
         */
        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Binds a group header from the recycled view or a new my_muc_group_item. The title and
         * icon come from the group kind, and the arrow points down when expanded.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent) {
            GroupType groupType = getGroup(groupPosition);

            View holder = convertView;

            if (holder == null) {
                holder = getActivity().getLayoutInflater().inflate(R.layout.my_muc_group_item,
                        null);
            }

            TextView groupTitleTextView = (TextView) holder.findViewById(R.id.groupName);
            ImageView indicatorImageView = (ImageView) holder.findViewById(R.id.indicator);
            ImageView iconImageView = (ImageView) holder.findViewById(R.id.groupIcon);

            if (isExpanded) {
                indicatorImageView.setImageResource(R.drawable.ic_blue_arrow_down);

            } else {
                indicatorImageView.setImageResource(R.drawable.ic_blue_arrow_right);
            }

            switch (groupType) {

                case PROPERTIES:
                    groupTitleTextView
                            .setText(getResources().getString(R.string.my_muc_options_title));
                    iconImageView.setImageResource(R.drawable.ic_einstellungen_blue);
                    break;
                case FLIGHTS:
                    groupTitleTextView.setText(getResources().getString(
                            R.string.my_muc_flights_title));
                    iconImageView.setImageResource(R.drawable.ic_ankunft_blue);
                    break;
                case AIRLINES:
                    groupTitleTextView.setText(getResources().getString(
                            R.string.my_muc_airlines_title));
                    iconImageView.setImageResource(R.drawable.ic_airlines_blue);
                    break;
                case SAFETYINFORMATION:
                    groupTitleTextView.setText(getResources().getString(
                            R.string.my_muc_safety_notices_title));
                    iconImageView.setImageResource(R.drawable.ic_sicherheitshinweise_blue);
                    break;
                case GASTRONOMY:
                    groupTitleTextView.setText(getResources().getString(
                            R.string.my_muc_gastronomy_title));
                    iconImageView.setImageResource(R.drawable.ic_gastronomie_blue);
                    break;
                case SHOPPING:
                    groupTitleTextView.setText(getResources().getString(
                            R.string.my_muc_shopping_title));
                    iconImageView.setImageResource(R.drawable.ic_shopping_blue);
                    break;
                case SERVICES:
                    groupTitleTextView.setText(getResources().getString(
                            R.string.my_muc_services_title));
                    iconImageView.setImageResource(R.drawable.ic_services_blue);
                    break;
                case COUPONS:
                    groupTitleTextView.setText(getResources().getString(
                            R.string.my_muc_coupons_title));
                    iconImageView.setImageResource(R.drawable.ic_coupons_blue);
                    break;
                case NEWS:
                    groupTitleTextView
                            .setText(getResources().getString(R.string.my_muc_news_title));
                    iconImageView.setImageResource(R.drawable.ic_news_blue);
                    break;
                case PARKINGSPOT:
                    groupTitleTextView.setText(getResources().getString(
                            R.string.my_muc_parking_spot_title));
                    iconImageView.setImageResource(R.drawable.ic_parkingspot_blue);
                    break;
                case FLIGHTSEARCH:
                    groupTitleTextView.setText(getResources().getString(
                            R.string.my_muc_flight_search_title));
                    iconImageView.setImageResource(R.drawable.ic_search_blue);
                    break;
                case RENTALCAR:
                    groupTitleTextView.setText(getResources().getString(
                            R.string.my_muc_rental_car_title));
                    iconImageView.setImageResource(R.drawable.ic_rental_car_blue);
                    break;
                // Leaves the recycled title and icon unchanged for a kind without a case.
                default:
                    break;
            }
            return holder;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Settings rows are not selectable, so only data rows reach onChildClick and the item
         * listener.
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {

            return (groupPosition > 0);
        }

        /**
         * Chooses one of the row layouts that getChildView inflates. For example, PROPERTIES child
         * 0 is a simple title and children 1 and 2 are bool rows.
         */
        @Override
        public int getChildType(int groupPosition, int childPosition) {

            int returnInt = MY_MUC_ROW_TYPE_SIMPLE_TITLE;

            GroupType groupType = getGroup(groupPosition);

            switch (groupType) {

                case PROPERTIES:
                    if (childPosition != 0) {
                        returnInt = MY_MUC_ROW_TYPE_BOOL;
                    }
                    break;

                case FLIGHTS:
                    returnInt = MY_MUC_ROW_TYPE_FLIGHT;
                    break;
                case AIRLINES:
                    returnInt = MY_MUC_ROW_TYPE_AIRLINE;
                    break;
                case SAFETYINFORMATION:
                    // also simple title
                    break;
                // These cases fall through to the two-line layout that getChildView fills through
                // line1 and line2.
                case GASTRONOMY:
                case SHOPPING:
                case SERVICES:
                case COUPONS:
                    // also two lines
                case PARKINGSPOT:
                case FLIGHTSEARCH:
                    returnInt = MY_MUC_ROW_TYPE_TWOLINES;
                    break;
                case NEWS:
                    // also simple title
                    break;
                case RENTALCAR:
                    // also simple title
                    break;
                default:
                    returnInt = MY_MUC_ROW_TYPE_UNKNOWN;
                    break;
            }

            return returnInt;
        }

        /**
         * Adds this adapter's six types to whatever count the drag-and-drop base class reports, so
         * all ids 0 to 5 fit in the pool range.
         */
        @Override
        public int getChildTypeCount() {

            return super.getChildTypeCount() + MY_MUC_ROW_TYPE_COUNT;
        }

        /**
         * Each array holds {group position, child position}. The item can only be reordered inside
         * its own group, so a drop into another group is clamped to that group's first or last
         * slot.
         */
        @Override
        public void onDrop(int[] fromArray, int[] toArray) {

            // Logs both positions to the debug log for each drop.
            Log.d(this.getClass().getCanonicalName(), "fromArray " + fromArray[0] + ","
                    + fromArray[1] + " toArray " + toArray[0] + "," + toArray[1]);

            int fromGroup = fromArray[0];
            int fromPosition = fromArray[1];
            int toGroup = toArray[0];
            int toPosition = toArray[1];

            GroupType groupType = getGroup(fromGroup);
            // Read before any change, while positions still match the manager's current lists.
            Object moveObject = getChild(fromGroup, fromPosition);

            if (fromGroup != toGroup) {

                // Example: dragging child 2 of group 3 into group 1 moves it to index 0 of group
                // 3; dragging it into group 5 moves it to index getChildrenCount(3) - 1, the end
                // of group 3.
                if (fromGroup > toGroup) {
                    // move to top
                    moveItem(groupType, moveObject, 0);
                } else {

                    // move to bottom
                    moveItem(groupType, moveObject, getChildrenCount(fromGroup) - 1);
                }

            } else {
                // just interchange sequence
                moveItem(groupType, moveObject, toPosition);
            }

        }

        /**
         * Removal goes through each row's remove button instead, so this callback does nothing.
         */
        @Override
        public void onRemove(int[] which) {

        }

    }

    /**
     * Only one loader id is used, so id and args are ignored; the activity is passed as the
     * loader's context.
     */
    @Override
    public Loader<Void> onCreateLoader(int id, Bundle args) {
        return new MyMucDataLoader(getActivity());
    }

    /**
     * Runs on the main thread after the manager is filled. It refreshes the list and then sets
     * whether edit mode is offered.
     */
    @Override
    public void onLoadFinished(Loader<Void> loader, Void data) {
        mListAdapter.notifyDataSetChanged();

        // A count of 1 means only the settings group, so there is nothing to edit. The toggle is
        // disabled and edit mode forced off.
        if (mListAdapter.getGroupCount() == 1) {
            mEditModeButton.setEnabled(false);
            // If this changes the button's state it runs the toggle listener, which flips
            // mEditMode. Setting the field on the next line keeps it off whatever that flip did.
            mEditModeButton.setChecked(true);

            mEditMode = false;
        } else {
            mEditModeButton.setEnabled(true);
        }

        // Shows the list again if it was hidden by a first-load loadData(true).
        setListShown(true);
    }

    @Override
    public void onLoaderReset(Loader<Void> loader) {

    }

    /**
     * Hands the tapped item and its group kind to the registered listener. Returning false leaves
     * the click unconsumed.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
            int childPosition, long id) {

        Object item = mListAdapter.getChild(groupPosition, childPosition);
        GroupType groupType = mListAdapter.getGroup(groupPosition);

        if (mListener != null)
            mListener.onItemSelected(groupType, item);

        return false;
    }

    /**
     * Passes drops from the list view to the adapter when the adapter supports drag and drop; the
     * adapter turns them into manager reorders.
     */
    private DropListener mDropListener = new DropListener() {
        @Override
        public void onDrop(int[] fromArray, int[] toArray) {
            ExpandableListAdapter adapter = getExpandableListView().getExpandableListAdapter();
            if (adapter instanceof DragNDropAdapter) {
                ((DragNDropAdapter) adapter).onDrop(fromArray, toArray);
            }
        }

    };

    /**
     * Passes remove gestures to the adapter and redraws the rows afterward.
     */
    private RemoveListener mRemoveListener = new RemoveListener() {
        @Override
        public void onRemove(int[] which) {
            ExpandableListAdapter adapter = getExpandableListView().getExpandableListAdapter();
            if (adapter instanceof DragNDropAdapter) {
                ((DragNDropAdapter) adapter).onRemove(which);
                getExpandableListView().invalidateViews();
            }
        }
    };

    /**
     * Gives feedback while a row is dragged. The original row is hidden and tinted dark blue, and
     * it is restored when the drag stops.
     */
    private DragListener mDragListener = new DragListener() {

        // Holds a color resource id that is resolved to a color through the view's resources when
        // a drag starts.
        int backgroundColor = R.color.text_color_darkblue;
        // Stored at drag start and set back at drag stop, so each onStopDrag must follow its
        // matching onStartDrag.
        int defaultBackgroundColor;

        @Override
        public void onDrag(int x, int y, ExpandableListView listView) {
        }

        @Override
        public void onStartDrag(View itemView) {
            itemView.setVisibility(View.INVISIBLE);
            defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
            itemView.setBackgroundColor(itemView.getResources().getColor(backgroundColor));
        }

        @Override
        public void onStopDrag(View itemView) {
            itemView.setVisibility(View.VISIBLE);
            itemView.setBackgroundColor(defaultBackgroundColor);
        }
    };
}
