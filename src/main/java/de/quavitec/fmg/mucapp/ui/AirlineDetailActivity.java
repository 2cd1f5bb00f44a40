package de.quavitec.fmg.mucapp.ui;

import android.os.Bundle;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.ui.fragment.AirlineDetailsFragment;

public class AirlineDetailActivity extends MainActivity {

	private AirlineDetailsFragment mDetailFragment;

	/**
	 * If flag is set to true, the airline is show in any case
	 * Sometimes when fallback activity is selected, this value is set to true
	 * to ensure the airline is shown even when a tablet device invokes
	 */
	private boolean mIgnoreTwoPane = false;

	/**
	 * Key if layout requires mandatory layout one or two pane selection
	 */
	public static final String BUNDLE_ARG_IGNORE_TWOPANE = "bundleArgIgnore2Pane";

	/**
	 * Key to pass airline id as long
	 */
	public static final String BUNDLE_ARG_AIRLINE_ID = "bundleArgAirlineId";

	@Override
	protected void onCreateBeforeActionBar(Bundle savedInstanceState) {
		setContentView(R.layout.airlinedetails);

		Long airlineId = null;

		Bundle args = getIntent().getExtras();
		if (args != null) {
			if (args.containsKey(BUNDLE_ARG_AIRLINE_ID))
				airlineId = args.getLong(BUNDLE_ARG_AIRLINE_ID);
			if (args.containsKey(BUNDLE_ARG_IGNORE_TWOPANE))
				mIgnoreTwoPane = args.getBoolean(BUNDLE_ARG_IGNORE_TWOPANE);
		}

		// Check if invocation can be replaced by dual pane version
		// If it is not forced by argument set to show always and
		// the device uses the two pane layout
		boolean hasTwoPanes = getResources().getBoolean(R.bool.has_two_panes);
		if (!mIgnoreTwoPane && hasTwoPanes) {
			finish();
			return;
		}
		else {
			mDetailFragment = (AirlineDetailsFragment)getSupportFragmentManager().findFragmentById(R.id.details);
			if (airlineId != null)
				mDetailFragment.setAirline(airlineId);
		}

	}
}
