package de.quavitec.fmg.mucapp.ui;

import android.os.Bundle;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.ui.fragment.SafetyInformationDetailFragment;

/**
 * The {@link SafetyInformationDetailActivity} shows a details fragment for a selected safety information item. It will
 * only be used if no two pane layout is available or if it is forced. Otherwise the safety information will be shown
 * within the {@link SafetyInformationActivity} directly.
 */
public class SafetyInformationDetailActivity extends MainActivity
{
    /** Id for the {@link Bundle} to select a special safety information item on activity launch. */
    public static final String BUNDLE_ARG_SAFETYINFO_ID = "bundleArgSafetyInfoId";

    /** To enable forced detail fragment within two pane layout. */
    public static final String BUNDLE_ARG_IGNORE_TWOPANE = "bundleArgIgnore2Pane";

    /** Internal handled boolean to indicate two pane layout forced this activity. */
    private boolean mIgnoreTwoPane = false;

    /** {@link SafetyInformationDetailFragment} to be filled with safety information. */
    private SafetyInformationDetailFragment mDetailFragment;


    @Override
    protected void onCreateBeforeActionBar(final Bundle savedInstanceState)
    {
        setContentView(R.layout.safetyinfodetails);

        // check arguments passed on activity start
        String itemId = null;
        Bundle extrasBundle = getIntent().getExtras();
        if (extrasBundle != null)
        {
            if (extrasBundle.containsKey(BUNDLE_ARG_SAFETYINFO_ID))
            {
                itemId = extrasBundle.getString(BUNDLE_ARG_SAFETYINFO_ID);
            }
            if (extrasBundle.containsKey(BUNDLE_ARG_IGNORE_TWOPANE))
            {
                mIgnoreTwoPane = extrasBundle.getBoolean(BUNDLE_ARG_IGNORE_TWOPANE);
            }
        }

        // allow only if forced or if no two pane layout is available
        if (mIgnoreTwoPane || !getResources().getBoolean(R.bool.has_two_panes))
        {
            mDetailFragment = (SafetyInformationDetailFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.safetyinfoDetails);
            if (itemId != null)
            {
                mDetailFragment.setSafetyInformation(itemId);
            }
        }
        // if two panes are available, close this activity. The user will return to the safety information list
        else
        {
            finish();
        }
    }

}
