/*
 * Abstract base activity that wraps every subclass's content in a navigation drawer, fills the
 * drawer with a sectioned list of destinations, and starts the chosen one on top of the home
 * screen. onCreate fixes the orientation to portrait and lets the subclass set its content through
 * onCreateBeforeActionBar. It then builds the action bar and the drawer, which look up views that
 * only exist once that content has been wrapped. The adapter and the click listener both read the
 * mNavItems and mNavSections arrays filled by initDrawerItems. onResume calls checkAndRegister on
 * the GcmManager obtained in onCreate.
 */
package de.quavitec.fmg.mucapp.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.foound.widget.AmazingAdapter;
import com.foound.widget.AmazingListView;

import de.quavitec.fmg.mucapp.GcmManager;
import de.quavitec.fmg.mucapp.R;

/**
 * Subclasses cannot override onCreate because it is final, so they must call setContentView inside
 * onCreateBeforeActionBar. setUpNavigationDrawer finds R.id.drawer_layout and R.id.navdrawer,
 * which exist only after content has gone through the overridden setContentView.
 */
public abstract class MainActivity extends ActionBarActivity {

    private DrawerLayout mDrawerLayout;
    private AmazingListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private int[] mNavSections;
    /**
     * Array order is the list position order. Items of one section must sit next to each other,
     * because getPositionForSection returns the first match it finds.
     */
    private DrawerItem[] mNavItems;

    private DrawerAdapter mDrawerAdapter;

    private GcmManager gcmManager;

    /**
     * Each entry's sectionIndex must be a valid index into mNavSections (0 to 4). The intent is
     * kept and reused on every click, so flags the click listener sets on it stay on the stored
     * object.
     */
    private static class DrawerItem {

        public final int iconRes;
        public final int textRes;
        public final int sectionIndex;
        public final Intent intent;

        public DrawerItem(int iconRes, int textRes, int sectionIndex, Intent i) {
            this.iconRes = iconRes;
            this.textRes = textRes;
            this.sectionIndex = sectionIndex;
            this.intent = i;
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // SCREEN_ORIENTATION_SENSOR_PORTRAIT exists from API 9, and on those versions the sensor
        // may also pick upside-down portrait. Older devices fall back to fixed portrait.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // This runs before the action bar setup because setUpNavigationDrawer needs the drawer
        // views that the subclass's setContentView call inserts.
        onCreateBeforeActionBar(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();

        // Set up the action bar.
        setUpActionBar(actionBar);

        // onResume uses gcmManager, which relies on onCreate having assigned it first.
        gcmManager = GcmManager.getInstance(this);
    }

    protected abstract void onCreateBeforeActionBar(Bundle savedInstanceState);

    @Override
    public void setContentView(int layoutResID) {
        // The layout is inflated without a parent and then handed to setContentView(View), so
        // resource-ID content gets the same drawer wrapping.
        View root = getLayoutInflater().inflate(layoutResID, null, false);
        this.setContentView(root);
    }

    @Override
    public void setContentView(View view) {
        View root = getLayoutInflater().inflate(R.layout.navdrawer, null, false);
        DrawerLayout drawer = (DrawerLayout) root.findViewById(R.id.drawer_layout);
        // Index 0 makes the subclass content the first child of the DrawerLayout. DrawerLayout
        // treats its first child as the main content and the following child as the drawer.
        drawer.addView(view, 0);
        super.setContentView(root);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // This variant is blocked so no content can be set without passing through the drawer
        // wrapping above.
        throw new UnsupportedOperationException("Due to drawer constraint. This method should not be used!");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button press to open or close the drawer. It is null when a
        // subclass overrides setUpActionBar without calling setUpNavigationDrawer.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.action_hotline:
                // Hotline
                gotoHotline();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    protected void setUpActionBar(ActionBar actionBar) {
        // A transparent icon hides the app icon while the home button still works as the drawer
        // toggle.
        actionBar.setIcon(android.R.color.transparent);

        setUpNavigationDrawer(actionBar);
    }

    /**
     * Starts the {@link HotlineActivity}.
     */
    private void gotoHotline() {
        final Intent intent = new Intent(this, HotlineActivity.class);
        startActivity(intent);
    }

    protected void setUpNavigationDrawer(ActionBar actionBar) {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (AmazingListView) findViewById(R.id.navdrawer);
        // The pinned header is inflated with the list as parent only for its layout params;
        // passing false keeps it from being attached.
        mDrawerList.setPinnedHeaderView(getLayoutInflater().inflate(R.layout.drawer_pinned_header, mDrawerList, false));

        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // This must run before the adapter is created, since every adapter method reads mNavItems
        // and mNavSections.
        initDrawerItems();
        mDrawerAdapter = new DrawerAdapter();
        // set up the drawer's list view with items and click listener
        mDrawerList.setAdapter(mDrawerAdapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        mDrawerList.setCacheColorHint(android.R.color.transparent);
        // CHOICE_MODE_NONE keeps a tapped row from staying highlighted, because selecting an entry
        // always leaves this activity.
        mDrawerList.setChoiceMode(ListView.CHOICE_MODE_NONE);

        // enable ActionBar app icon to behave as action to toggle nav drawer
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Set a Toggle for watching the Drawer-layout
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
            R.drawable.ic_drawer,
            R.string.drawer_open,
            R.string.drawer_close) {

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // hide soft'n keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // getCurrentFocus returns null when no view has focus, and then there is no
                // keyboard to hide.
                View currentView = getCurrentFocus();
                if (currentView != null) {
                    imm.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
                }
            }

        };

        // Registering the toggle as listener keeps the action bar indicator in step with drawer
        // slides and drags.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Init the DrawerItem-array {@link #mNavItems} with the sorted definition
     * of the home screen navigation elements.
     */
    private void initDrawerItems() {
        // The five titles are stored in the order that DrawerItem.sectionIndex values 0 to 4 refer
        // to.
        mNavSections = new int[5];
        mNavSections[0] = R.string.home_sec_menu;
        mNavSections[1] = R.string.home_sec_flights;
        mNavSections[2] = R.string.home_sec_parking;
        mNavSections[3] = R.string.home_sec_services;
        mNavSections[4] = R.string.home_sec_information;

        // The 18 entries are grouped by ascending sectionIndex. Menu takes positions 0 to 2,
        // flights 3 to 4, parking 5 to 6, services 7 to 10 and information 11 to 17.
        mNavItems = new DrawerItem[18];
        // menu
        mNavItems[0] = new DrawerItem(R.drawable.ic_home_neu, R.string.home_home, 0, new Intent(this, HomeActivity.class));
        mNavItems[1] = new DrawerItem(R.drawable.call_contact_grau, R.string.home_hotline, 0, new Intent(this, HotlineActivity.class));
        mNavItems[2] = new DrawerItem(R.drawable.ic_menu_cc_grau, R.string.home_myMuc, 0, new Intent(this, MyMucActivity.class));
        // flights
        mNavItems[3] = new DrawerItem(R.drawable.ic_abflug_grau, R.string.home_flights, 1, new Intent(this, FlightsActivity.class));
        mNavItems[4] = new DrawerItem(R.drawable.ic_airlines_grau, R.string.home_airlines, 1, new Intent(this, AirlineActivity.class));
        // parking
        mNavItems[5] = new DrawerItem(R.drawable.ic_parkleitzentrale_grau, R.string.home_parking_office, 2, new Intent(this, ParkingOfficeActivity.class));
        mNavItems[6] = new DrawerItem(R.drawable.ic_parkplatz_merken_grau, R.string.home_remember_parking_spot, 2, new Intent(this, RememberParkingActivity.class));
        // services
        mNavItems[7] = new DrawerItem(R.drawable.ic_shopping_grau, R.string.home_shopping, 3, new Intent(this, ShoppingActivity.class));
        mNavItems[8] = new DrawerItem(R.drawable.ic_gastronomie_grau, R.string.home_gastronomy, 3, new Intent(this, GastronomieActivity.class));
        mNavItems[9] = new DrawerItem(R.drawable.ic_services_grau, R.string.home_services, 3, new Intent(this, ServicesActivity.class));
        mNavItems[10] = new DrawerItem(R.drawable.ic_couponing_grau, R.string.home_couponing, 3, new Intent(this, CouponActivity.class));
        // information
        mNavItems[11] = new DrawerItem(R.drawable.ic_an_und_abfahrt_grau, R.string.home_get_to_from, 4, new Intent(this, MeansOfTravelActivity.class));
        mNavItems[12] = new DrawerItem(R.drawable.ic_wartezeit_grau, R.string.home_time_at_muc, 4, new Intent(this, TimeSpendingActivity.class));
        mNavItems[13] = new DrawerItem(R.drawable.ic_sicherheitshinweise_grau, R.string.home_safety_notices, 4, new Intent(this, SafetyInformationActivity.class));
        mNavItems[14] = new DrawerItem(R.drawable.ic_news_grau, R.string.home_news, 4, new Intent(this, NewsActivity.class));
        mNavItems[15] = new DrawerItem(R.drawable.ic_feedbackformular_grau, R.string.home_feedback, 4, new Intent(this, FeedbackActivity.class));
        mNavItems[16] = new DrawerItem(R.drawable.ic_impressum_grau, R.string.home_impressum, 4, new Intent(this, ImpressumActivity.class));
        mNavItems[17] = new DrawerItem(R.drawable.ic_datenschutz_grau, R.string.home_data_safety, 4, new Intent(this, DataPrivacyActivity.class));
    }

    /**
     * This is the main adapter implementation which also implements the
     * {@link #getSections()} interface to provide a header for different
     * sections within navigation.
     *
     */
    private class DrawerAdapter extends AmazingAdapter {

        /**
         * The cache is filled on the first getSections call and reused after that. A new adapter
         * is built on each setUpNavigationDrawer call, so the cache follows the current
         * mNavSections.
         */
        private transient CharSequence[] sectionCache = null;

        @Override
        public int getCount() {
            return mNavItems.length;
        }

        @Override
        public Object getItem(int position) {
            return mNavItems[position];
        }

        @Override
        public long getItemId(int position) {
            // The row ID is simply the position, matching the index into mNavItems.
            return position;
        }

        @Override
        protected void onNextPageRequested(int page) {
            // not needed here...
        }

        @Override
        protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
            // When the adapter flags a row to show its header, the title comes from that row's
            // section. For example, position 3 gives section 1, which gives home_sec_flights.
            if (displaySectionHeader) {
                TextView lSectionTitle = (TextView) view.findViewById(R.id.drawerHeader);
                lSectionTitle.setVisibility(View.VISIBLE);
                String headerText = (String) getSections()[getSectionForPosition(position)];
                lSectionTitle.setText(headerText);
                // The pinned header is remeasured after its text changes.
                mDrawerList.remeasureHeader();
            } else {
                view.findViewById(R.id.drawerHeader).setVisibility(View.GONE);
            }
        }

        @Override
        public View getAmazingView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                // A recycled convertView still shows the previous row's content, so both text and
                // icon are set again below on every call.
                convertView = getLayoutInflater().inflate(R.layout.drawer_list_item, null);
            }

            // set list item textView
            final TextView listTextView = (TextView) convertView.findViewById(R.id.drawerText);
            DrawerItem item = (DrawerItem) getItem(position);
            final String text = getResources().getString(item.textRes);

            listTextView.setText(text);

            // set list item icon
            ImageView listImageView = (ImageView) convertView.findViewById(R.id.drawerIcon);
            listImageView.setImageDrawable(getResources().getDrawable(item.iconRes));

            return convertView;
        }

        @Override
        public void configurePinnedHeader(View header, int position, int alpha) {
            // This cast requires the root of drawer_pinned_header to be a TextView.
            TextView lSectionHeader = (TextView) header;
            lSectionHeader.setText(getSections()[getSectionForPosition(position)]);
            mDrawerList.remeasureHeader();
        }

        @Override
        public int getPositionForSection(int section) {
            // This is a linear scan that returns the first position whose item belongs to the
            // section. For example, section 3 gives 7. A section with no items gives 0, the same
            // as section 0's start.
            int position = 0;
            for (DrawerItem di : mNavItems) {
                if (di.sectionIndex == section) {
                    return position;
                }
                position++;
            }
            return 0;
        }

        @Override
        public int getSectionForPosition(int position) {
            // There is no bounds check, so position must be between 0 and mNavItems.length - 1.
            return mNavItems[position].sectionIndex;
        }

        @Override
        public CharSequence[] getSections() {
            if (sectionCache == null) {
                sectionCache = new CharSequence[mNavSections.length];
                for (int i = 0; i < sectionCache.length; i++) {
                    sectionCache[i] = getResources().getText(mNavSections[i]);
                }
            }
            return sectionCache;
        }
    }

    /**
     * Default listener used to react on drawer-navigation item clicks.
     *
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent secondActivity = null;
            // An out-of-range position leaves secondActivity null, so nothing starts, but the
            // drawer still closes.
            if (position >=0 && position < mNavItems.length) {
                secondActivity = mNavItems[position].intent;
            }
            if (secondActivity != null) {
                // Home is started with CLEAR_TOP and SINGLE_TOP, so an existing home instance is
                // reused and every activity above it is removed. The chosen screen goes on top.
                // For example, picking Flights from News leaves the stack Home, Flights, and Back
                // returns to Home.
                final Intent firstActivity = new Intent(MainActivity.this, HomeActivity.class);
                firstActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // setFlags replaces all earlier flags on the stored intent, including a CLEAR_TOP
                // added by a previous fallback start.
                secondActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                Intent[] activities = {firstActivity, secondActivity};
                try {
                    // startActivities returns false where the platform cannot start several
                    // activities at once. In that case only the chosen intent is started, and
                    // CLEAR_TOP removes any copy of it already on the stack.
                    if (!ActivityCompat.startActivities(MainActivity.this, activities)) {
                        secondActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(secondActivity);
                    }
                } catch( NullPointerException e) {
                    // A NullPointerException from startActivities takes the same single-activity
                    // fallback after the exception is logged.
                    Log.e(MainActivity.class.getCanonicalName(), "Could not start activities by compat library! Possibly special JellyBean Bug! Trying normal start", e);
                    secondActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(secondActivity);
                }
            }

            // The drawer closes after every click, whether or not an activity was started.
            closeDrawer();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null) mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        if (mDrawerToggle != null) mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * This does nothing when the drawer has not been set up, so subclasses may call it at any
     * time.
     */
    final protected void closeDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawers();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, including the first one right after onCreate, with false as
        // the second argument.
        gcmManager.checkAndRegister(this, false);
    }
}
