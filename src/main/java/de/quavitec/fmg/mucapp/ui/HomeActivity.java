/*
 * Drives the home screen: a landing/starting radio pair passes the chosen flight type to the
 * embedded FlightsFragment. The image pager, search, reload and menu entries each open another
 * activity or start FlightReloadService. The flight provider reports when loading starts and ends
 * through OnFlightLoadingListener; these callbacks post to mHandler, so updateReloadButton starts
 * or clears the rotation on the UI thread. That listener is registered only between onResume and
 * onPause. A warning is fetched by WarningLoader, which reloads when WarningProviderImpl notifies
 * its observers, and reaches showWarning through onLoadFinished to fill the marquee or open a
 * dialog.
 */
package de.quavitec.fmg.mucapp.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.model.Flight;
import de.quavitec.fmg.mucapp.model.HomeImageItem;
import de.quavitec.fmg.mucapp.model.Warning;
import de.quavitec.fmg.mucapp.provider.FlightProvider;
import de.quavitec.fmg.mucapp.provider.FlightProvider.Type;
import de.quavitec.fmg.mucapp.provider.FlightProviderImpl;
import de.quavitec.fmg.mucapp.provider.OnFlightLoadingListener;
import de.quavitec.fmg.mucapp.provider.WarningProvider;
import de.quavitec.fmg.mucapp.provider.WarningProvider.ShowHolder;
import de.quavitec.fmg.mucapp.provider.WarningProviderImpl;
import de.quavitec.fmg.mucapp.service.FlightReloadService;
import de.quavitec.fmg.mucapp.ui.dialog.WarningDialog;
import de.quavitec.fmg.mucapp.ui.fragment.FlightsFragment;
import de.quavitec.fmg.mucapp.ui.fragment.IFlightsFragment;
import de.quavitec.fmg.mucapp.ui.fragment.PicturePagerFragment;
import de.quavitec.fmg.mucapp.ui.util.BetterAsyncTaskLoader;
import de.quavitec.fmg.mucapp.ui.util.ImagePagerAdapter;

import java.util.Observable;
import java.util.Observer;

public class HomeActivity extends MainActivity
        implements IFlightsFragment.OnFlightSelectedListener, View.OnClickListener,
                   ImagePagerAdapter.OnImageClickListener<HomeImageItem>,
                   LoaderManager.LoaderCallbacks<WarningProvider.ShowHolder>,
                   OnFlightLoadingListener {
    /**
     * Key under which onSaveInstanceState stores the index of the checked radio button;
     * onCreateBeforeActionBar reads it back.
     */
    private static final String ARG_SELECTED_FLIGHT_TYPE = "argSelectedFlightTpye";
    private static final String DIALOG_TAG_WARNING = "tagDialogWarning";

    private FlightProvider mProvider;
    private WarningProvider mWarningProvider;
    private Handler mHandler;

    /**
     * Requested state: true while the provider reports flights loading, set by the loading
     * callbacks and by onResume.
     */
    private boolean mReloadAnimating = false;
    /**
     * Whether the rotation is actually running; updateReloadButton compares it with
     * mReloadAnimating so the animation is started or cleared only on a change, not restarted on
     * every callback.
     */
    private boolean mIsReloadAnimating = false;
    /**
     * Index 0 is the landing button and index 1 the starting button; this index is what gets
     * saved, restored and sent to the search screen.
     */
    private RadioButton[] mRadioFlights;
    private FlightsFragment mFlightsFragment;
    private PicturePagerFragment mAirportImageFragment;

    private TextView mWarningMarquee;
    private ImageButton mSearchFlightsButton;
    private ImageButton mReloadButton;

    private Animation mAnimation;

    @Override
    protected void onCreateBeforeActionBar(Bundle savedInstanceState) {

        setContentView(R.layout.home);

        mProvider = FlightProviderImpl.getInstance(this);
        mWarningProvider = WarningProviderImpl.getInstance(this);
        mHandler = new Handler();

        mWarningMarquee = (TextView)findViewById(R.id.warningText);
        // getTextSize returns pixels, so the new size is also set in pixel units; a 30 px text
        // becomes 32 px.
        mWarningMarquee.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWarningMarquee.getTextSize()+2);
        mSearchFlightsButton = (ImageButton)findViewById(R.id.searchButton);
        mSearchFlightsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                gotoSearch();
            }
        });
        mReloadButton = (ImageButton)findViewById(R.id.reloadButton);
        mReloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                reloadData();
            }
        });

        mRadioFlights = new RadioButton[2];
        mRadioFlights[0] = (RadioButton)findViewById(R.id.radio_landing);
        mRadioFlights[1] = (RadioButton)findViewById(R.id.radio_starting);
        // Every radio button routes to this activity's onClick, which maps the button id to a
        // flight type; search and reload use their own listeners so they never pass through that
        // switch.
        for (int i=0; i<mRadioFlights.length; i++) {
            mRadioFlights[i].setOnClickListener(this);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        mFlightsFragment = (FlightsFragment)fragmentManager.findFragmentById(R.id.flights);
        mFlightsFragment.setSelectable(false);
        // Registering this activity means a picked flight opens FlightDetailsActivity via
        // onFlightSelected.
        mFlightsFragment.setOnFlightSelectedListener(this);
        mAirportImageFragment = (PicturePagerFragment)fragmentManager.findFragmentById(R.id.airportImage);
        mAirportImageFragment.setOnImageClickListener(this);

        // onClick is called by hand because setChecked does not fire click listeners, and that
        // call is what pushes the flight type into the fragment. A saved index of 1 selects
        // starting flights; a missing or out-of-range index falls back to 0, landing flights.
        if (savedInstanceState != null && savedInstanceState.containsKey(ARG_SELECTED_FLIGHT_TYPE)) {
            int pos = savedInstanceState.getInt(ARG_SELECTED_FLIGHT_TYPE);
            if (pos >= 0 && pos < mRadioFlights.length) {
                mRadioFlights[pos].setChecked(true);
                onClick(mRadioFlights[pos]);
            } else {
                mRadioFlights[0].setChecked(true);
                onClick(mRadioFlights[0]);
            }
        } else {
            mRadioFlights[0].setChecked(true);
            onClick(mRadioFlights[0]);
        }

        // Loaded once and reused for every start in updateReloadButton.
        mAnimation = AnimationUtils.loadAnimation(getApplication(), R.anim.rotate_center_home);
        loadWarning();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the first checked index; if none is checked nothing is stored, and the next
        // onCreate falls back to landing flights.
        for (int i=0; i<mRadioFlights.length; i++) {
            if (mRadioFlights[i].isChecked()) {
                outState.putInt(ARG_SELECTED_FLIGHT_TYPE, i);
                break;
            }
        }
    }

    private void gotoSearch() {

        // -1 means no radio button is checked, in which case no tab extra is sent to the search
        // screen.
        int index = -1;
        for (int i=0; i<mRadioFlights.length; i++) {
            if (mRadioFlights[i].isChecked()) {
                index = i;
                break;
            }
        }

        Intent intent = new Intent(this, FlightSearchActivity.class);
        if (index != -1) {
            intent.putExtra("bundleSelectedTab", index);
        }
        startActivity(intent);
    }

    @Override
    protected void setUpActionBar(ActionBar actionBar) {
        actionBar.setTitle(R.string.empty);
        super.setUpActionBar(actionBar);
    }

    /**
     * Called from onLoadFinished with the loader result. A null warning hides and clears the
     * marquee and drops its click listener. Otherwise the header is shown and a tap opens the full
     * dialog; the dialog also opens at once when the provider says the warning is full-screen.
     */
    private void showWarning(WarningProvider.ShowHolder warningHolder) {
        try {
            final Warning warning = warningHolder.warning;
            if (warning == null) {
                mWarningMarquee.setVisibility(View.GONE);
                mWarningMarquee.setText("");
                mWarningMarquee.setOnClickListener(null);
            } else {
                if (mWarningProvider.displayAsFullScreen(warning)) {
                    showWarningDialog(warning);
                }
                mWarningMarquee.setText(warning.getHeader());
                mWarningMarquee.setVisibility(View.VISIBLE);
                mWarningMarquee.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showWarningDialog(warning);
                    }
                });
                // Selecting the TextView is what lets marquee ellipsizing scroll the header.
                mWarningMarquee.setSelected(true);
            }
            
        } catch (Throwable e) {
            
            // Catch all throwables (exceptions and errors) so that displaying a warning never crashes the activity.
            Log.e(HomeActivity.class.getCanonicalName(), "Could not display warning!", e);

            // in case the error happened while we were displaying the warning and not fetching them, reset the view's state
            mWarningMarquee.setVisibility(View.GONE);
            mWarningMarquee.setText("");
            mWarningMarquee.setOnClickListener(null);
        }
    }

    /**
     * The dialog is posted to mHandler rather than shown directly because this runs inside
     * onLoadFinished, where the support fragment manager refuses to commit transactions; posting
     * delays the show until that callback has returned.
     */
    private void showWarningDialog(final Warning warning) {
        Runnable dialogRun = new Runnable() {

            @Override
            public void run() {
                WarningDialog warningDialog = WarningDialog.newInstance(warning);
                warningDialog.show(getSupportFragmentManager(), DIALOG_TAG_WARNING);
            }
        };

        mHandler.post(dialogRun);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    /**
     * Enables the button only while no load is running, and starts or clears the rotation only
     * when the requested state differs from the running one; two onStartFlightLoading calls in a
     * row start the animation once.
     */
    private void updateReloadButton() {

        if (mReloadButton != null) {

            mReloadButton.setEnabled(!mReloadAnimating);

            if (mReloadAnimating && !mIsReloadAnimating) {
                mIsReloadAnimating = true;
                mReloadButton.startAnimation(mAnimation);
                Log.d("TEST", "animation started");
            } else if (!mReloadAnimating && mIsReloadAnimating) {
                mIsReloadAnimating = false;
                mReloadButton.clearAnimation();
                Log.d("TEST", "animation stopped");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean returnBool;
        // The MyMuc item opens MyMucActivity; every other item is left to the base activity.
        switch (item.getItemId()) {

        case R.id.action_myMuc:
            gotoMyMuc();
            returnBool = true;
            break;
        default:
            returnBool = super.onOptionsItemSelected(item);
        }

        return returnBool;
    }

    private void gotoMyMuc() {
        Intent intent = new Intent(this, MyMucActivity.class);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {

        // Only radio buttons are handled, and unchecked ones are ignored, so only the newly
        // checked button changes the flight type.
        if (RadioButton.class.isAssignableFrom(v.getClass())) {

            RadioButton r = (RadioButton)v;
            int viewId = r.getId();
            boolean checked = r.isChecked();

            switch (viewId) {

            case R.id.radio_landing:
                if (checked) {
                    setFlightType(Type.LANDING_FLIGHTS);
                }
                break;

            case R.id.radio_starting:
                if (checked) {
                    setFlightType(Type.STARTING_FLIGHTS);
                }
                break;
            }
        }
    }

    private void setFlightType(Type flightType) {
        mFlightsFragment.setFlightType(flightType);
    }

    @Override
    public void onFlightSelected(long position, Flight f) {
        // The flight is passed to the details screen by its id; the list position is not used.
        Intent intent = new Intent(this, FlightDetailsActivity.class);
        intent.putExtra("bundleArgIgnore2Pane", true);
        intent.putExtra("bundleArgFlightId", f.getId());
        startActivity(intent);
    }

    private void reloadData() {

        // Reload is handed to FlightReloadService with the reload-all action; the button animation
        // follows from the provider's loading callbacks, not from this call.
        Intent intent = new Intent(this, FlightReloadService.class);
        intent.setAction("de.quavitec.fmg.mucapp.intent.action.flightReload.all");
        startService(intent);
    }

    @Override
    public void onStartFlightLoading() {
        mReloadAnimating = true;
        mHandler.post(mInvalidateRunnable);
    }

    @Override
    public void onFlightLoadingFinished() {
        mReloadAnimating = false;
        mHandler.post(mInvalidateRunnable);
    }

    /**
     * One shared runnable, so every post ends in the same updateReloadButton call that reads the
     * latest requested state.
     */
    private Runnable mInvalidateRunnable = new Runnable() {

        @Override
        public void run() {
            updateReloadButton();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // Register first, then read getLoadingState. Loads that started or finished while paused
        // were not reported, because the listener is removed in onPause, so the button is resynced
        // here when the state differs.
        mProvider.addOnFlightLoadingListener(this);
        boolean state = mProvider.getLoadingState();
        if (mReloadAnimating != state) {
            mReloadAnimating = state;
            updateReloadButton();
        }
    }

    @Override
    protected void onPause() {
        mProvider.removeOnFlightLoadingListener(this);
        super.onPause();
    }


    @Override
    public void onImageClick(HomeImageItem item) {
        // Type 1 opens a news item and type 2 a coupon, each by id; any other type, or a null
        // item, does nothing.
        if (item != null) {
            Intent intent = null;
            switch (item.getType()) {
            case 1: // news
                intent = new Intent(this, NewsDetailActivity.class);
                intent.putExtra("bundleArgNewsId", item.getId());
                intent.putExtra("bundleArgIgnore2Pane", true);
                break;

            case 2: // coupon
                intent = new Intent(this, CouponDetailActivity.class);
                intent.putExtra("bundleArgCouponId", item.getId());
                intent.putExtra("bundleArgIgnore2Pane", true);
                break;
            }
            if (intent != null)
                startActivity(intent);
        }
    }

    private void loadWarning() {
        // initLoader with id 1 reuses an existing loader when the activity is recreated; forceLoad
        // then fetches a fresh warning on every onCreate instead of relying on an earlier result.
        Loader<ShowHolder> loader = getSupportLoaderManager().initLoader(1, null, this);
        loader.forceLoad();
    }

    @Override
    public Loader<ShowHolder> onCreateLoader(int id, Bundle args) {
        return new WarningLoader(this, args);
    }

    /**
     * Static, so the loader, which the LoaderManager can keep across activity recreation, holds no
     * reference to an activity. It reads the provider's current warning on a background thread and
     * wraps even a null one in ShowHolder, so showWarning can hide the marquee.
     */
    private static class WarningLoader extends BetterAsyncTaskLoader<ShowHolder>
            implements Observer {

        private final WarningProviderImpl mProvider;

        public WarningLoader(Context context, Bundle args) {
            super(context);
            mProvider = WarningProviderImpl.getInstance(context);
        }

        @Override
        public ShowHolder loadInBackground() {
            Warning warning = mProvider.getWarning();
            return new ShowHolder(warning);
        }

        @Override
        protected void releaseResources(ShowHolder data) {
            // nothing to do here
        }

        /**
         * Observer registration starts with loading and ends in onReset, so provider notifications
         * arrive only while the loader is in use.
         */
        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            mProvider.addObserver(this);
        }

        @Override
        protected void onReset() {
            mProvider.deleteObserver(this);
            super.onReset();
        }

        /**
         * Called when WarningProviderImpl notifies its observers; onContentChanged makes a started
         * loader load again, and the new result arrives through onLoadFinished.
         */
        @Override
        public void update(Observable observable, Object data) {
            onContentChanged();
        }
    }

    @Override
    public void onLoadFinished(Loader<ShowHolder> loader, ShowHolder result) {
        showWarning(result);
    }

    @Override
    public void onLoaderReset(Loader<ShowHolder> loader) {
        /* do nothing */
    }
}
