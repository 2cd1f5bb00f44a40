package de.quavitec.fmg.mucapp.ui;

import android.os.Bundle;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.ui.fragment.MeansOfTravelDetailFragment;

/**
 * An Activity Wrapper for the detail fragment
 * {@link MeansOfTravelDetailFragment}. For large screen the fragment will be
 * re-used on the already running host activity. For others a new activity
 * instance, the host, will be created to show the details.
 *
 */
public class MeansOfTravelDetailActivity extends MainActivity {

    public static final String BUNDLE_ARG_TRAVEL_ID = "bundleArgMeansTravelId";
    public static final String BUNDLE_ARG_IGNORE_TWOPANE = "bundleArgIgnore2Pane";

    private boolean mIgnoreTwoPane = false;
    private MeansOfTravelDetailFragment mDetailFragment;

    @Override
    protected void onCreateBeforeActionBar(Bundle savedInstanceState) {
        setContentView(R.layout.meansoftraveldetails);

        String travelId = null;

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey(BUNDLE_ARG_TRAVEL_ID)) {
                travelId = bundle.getString(BUNDLE_ARG_TRAVEL_ID);
            }
            if (bundle.containsKey(BUNDLE_ARG_IGNORE_TWOPANE)) {
                mIgnoreTwoPane = bundle.getBoolean(BUNDLE_ARG_IGNORE_TWOPANE);
            }
        }

        if (!mIgnoreTwoPane && getResources().getBoolean(R.bool.has_two_panes)) {
            finish();
        } else {
            // Use meansoftraveldetails fragment in activity
            mDetailFragment = (MeansOfTravelDetailFragment)getSupportFragmentManager().findFragmentById(R.id.details);

            if (travelId != null) {
                mDetailFragment.setMeansOfTravel(travelId);
            }
        }
    }
}
