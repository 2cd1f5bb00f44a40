package de.quavitec.fmg.mucapp.ui;

import android.os.Bundle;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.ui.fragment.TimeSpendingDetailFragment;

/**
 * The {@link TimeSpendingDetailActivity} show a screen with the details of a selected time spending object. It will
 * only be used if the {@link TimeSpendingActivity} should be shown in layouts which do not provide two panes. The same
 * logics will apply to this activity in order to be accessible and not to display the activity on device with at least
 * two panes.
 */
public class TimeSpendingDetailActivity extends MainActivity
{
    /** Id of the selected object to show details from. */
    public static final String BUNDLE_ARG_TIMESPENDING_ID = "bundleArgTimeSpendingId";

    /** To enable forced detail fragment within two pane layout. */
    public static final String BUNDLE_ARG_IGNORE_TWOPANE = "bundleArgIgnore2Pane";

    /** Internal handled boolean to indicate two pane layout forced this activity. */
    private boolean mIgnoreTwoPane = false;

    /** {@link TimeSpendingDetailActivity} will show the fragment with the detail information for a spending object. */
    private TimeSpendingDetailFragment mDetailFragment;


    @Override
    protected void onCreateBeforeActionBar(Bundle savedInstanceState)
    {
        setContentView(R.layout.timespendingdetails);

        // check arguments passed on activity start
        String timeSpendingId = null;
        Bundle extrasBundle = getIntent().getExtras();
        if (extrasBundle != null)
        {
            if (extrasBundle.containsKey(BUNDLE_ARG_TIMESPENDING_ID))
            {
                timeSpendingId = extrasBundle.getString(BUNDLE_ARG_TIMESPENDING_ID);
            }
            if (extrasBundle.containsKey(BUNDLE_ARG_IGNORE_TWOPANE))
            {
                mIgnoreTwoPane = extrasBundle.getBoolean(BUNDLE_ARG_IGNORE_TWOPANE);
            }
        }

        // allow only if forced or if no two pane layout is available
        if (mIgnoreTwoPane || !getResources().getBoolean(R.bool.has_two_panes))
        {
            mDetailFragment = (TimeSpendingDetailFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.details);
            if (timeSpendingId != null)
            {
                mDetailFragment.setTimeSpendingObject(timeSpendingId);
            }
        }
        // if two panes are available, close this activity. The user will return to the normal timespending
        // list fragment
        else
        {
            finish();
        }
    }

}
