package de.quavitec.fmg.mucapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.provider.FlightProvider;
import de.quavitec.fmg.mucapp.provider.FlightProviderImpl;
import de.quavitec.fmg.mucapp.provider.OnFlightLoadingListener;
import de.quavitec.fmg.mucapp.ui.fragment.FlightDetailsFragment;

/**
 * The details activity is the one for displaying details of a flight. This can be a starting or a
 * landing flight.
 */
public class FlightDetailsActivity extends MainActivity implements OnFlightLoadingListener {

	/**
	 * Bundle argument to pass the flight id to the activity.
	 */
	public static final String BUNDLE_ARG_FLIGHT_ID = "bundleArgFlightId";

	/**
	 * Bundle argument to determine if the 2-pane layout should be ignored. Default is
	 * <code>false</code>, which means that if a two pane layout is available the activity
	 * will finish itself.
	 */
	public static final String BUNDLE_ARG_IGNORE_TWOPANE = "bundleArgIgnore2Pane";
	private boolean mIgnoreTwoPane = false;

	private FlightDetailsFragment mDetailFragment;
	
	private MenuItem mReloadItem;
	private MenuItem mReloadItemReal;
	private ImageView mReloadImageView;
	private Animation mAnimation;
	
	private FlightProvider mProvider;
	private boolean mReloadAnimating = false;
	private boolean mIsReloadAnimating = false;
	
	private Handler mHandler;
	
	/**
	 * Runnable to call {@link #supportInvalidateOptionsMenu()} if the loading state changed and
	 * the reload menu item needs to be updated.
	 */
	private Runnable mInvalidateRunnable = new Runnable() {
		@Override
		public void run() {
			supportInvalidateOptionsMenu();
		}
	};
	
	@Override
	protected void onCreateBeforeActionBar(Bundle savedInstanceState) {
		setContentView(R.layout.flightdetails);
		
		// Trigger the entry loading
		EntryMainActivity.doEntryLoading(this, false);

		// Handle intent and its extras bundle
		Bundle bundle = getIntent().getExtras();
		String flightId = null;
		if(bundle != null) {
			if(bundle.containsKey(BUNDLE_ARG_FLIGHT_ID)) {
				flightId = bundle.getString(BUNDLE_ARG_FLIGHT_ID);
			}
			if(bundle.containsKey(BUNDLE_ARG_IGNORE_TWOPANE)) {
				mIgnoreTwoPane = bundle.getBoolean(BUNDLE_ARG_IGNORE_TWOPANE);
			}
		}

		// If two pane mode is possible close this activity because the
		// Flight list activity will be displayed as two pane version
		if(!mIgnoreTwoPane && getResources().getBoolean(R.bool.has_two_panes)) {
			finish();
		} else {
			// Connect to the current details
			mDetailFragment = (FlightDetailsFragment) 
					getSupportFragmentManager().findFragmentById(R.id.details);
	
			// Handle the bundle with the flight id
			handleIntent(flightId);
	
			// Get the flight provider for loading state updates
			mProvider = FlightProviderImpl.getInstance(this);
			
			// Create handler for posting runnables on main thread
			mHandler = new Handler();
			
			// Create reload item view
			mReloadImageView = (ImageView) getLayoutInflater()
					.inflate(R.layout.actionview_reload, null);
			
			// Load animation but don't start it
			 mAnimation = AnimationUtils.loadAnimation(getApplication(), R.anim.rotate_center);
			
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// The new intent must be handled as well
		super.onNewIntent(intent);
		
		Bundle bundle = intent.getExtras();
		String flightId = null;
		if(bundle != null) {
			if(bundle.containsKey(BUNDLE_ARG_FLIGHT_ID)) {
				flightId = bundle.getString(BUNDLE_ARG_FLIGHT_ID);
			}
		}
		handleIntent(flightId);
	}
	
	private void handleIntent(String flightId) {
		// Pass the flight id to the fragment and set the subtitle
		if(flightId != null) {
			mDetailFragment.displayFlight(flightId);
			FlightProvider.Type flightType = FlightProviderImpl.getFlightTypeOfId(flightId);
			if(flightType != null) {
				ActionBar actionBar = getSupportActionBar();
				if(FlightProvider.Type.LANDING_FLIGHTS.equals(flightType)) {
					actionBar.setSubtitle(R.string.flight_landing);
				} else if(FlightProvider.Type.STARTING_FLIGHTS.equals(flightType)) {
					actionBar.setSubtitle(R.string.flight_starting);
				}
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.flightdetails, menu);
		
		mReloadItemReal = menu.findItem(R.id.action_refresh);
		mReloadItem = menu.findItem(R.id.action_refresh_dummy);
		MenuItemCompat.setActionView(mReloadItem, mReloadImageView);
		
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Handle animations for loading data
		if(mReloadItem != null) {
			mReloadItemReal.setEnabled(!mReloadAnimating);
			mReloadItemReal.setVisible(!mReloadAnimating);
			mReloadItem.setVisible(mReloadAnimating);
			if(mReloadAnimating && !mIsReloadAnimating) {
				mIsReloadAnimating = true;
				mReloadImageView.startAnimation(mAnimation);
			} else if(!mReloadAnimating && mIsReloadAnimating) {
				mIsReloadAnimating = false;
				mReloadImageView.clearAnimation();
			}
		}
		
		// Invoke super methods to get life cycle callback
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;
		switch (item.getItemId()) {
		case R.id.action_refresh:
			reloadFlight();
			break;
		default:
			success = super.onOptionsItemSelected(item);
		}
		return success;
	}
	
	private void reloadFlight() {
		// Reload flight data
		mDetailFragment.reloadData(this);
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
	
	@Override
	protected void onResume() {
		super.onResume();
		mProvider.addOnFlightLoadingListener(this);
		boolean state = mProvider.getLoadingState();
		// If state has changed mark menu to be invalidated
		if(mReloadAnimating != state) {
			mReloadAnimating = state;
			supportInvalidateOptionsMenu();
		}
	}
	
	@Override
	protected void onPause() {
		mProvider.removeOnFlightLoadingListener(this);
		super.onPause();
	}
	
}
