package de.quavitec.fmg.mucapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.ui.fragment.TimeSpendingDetailFragment;
import de.quavitec.fmg.mucapp.ui.fragment.TimeSpendingFragment;

/**
 * The {@link TimeSpendingActivity} shows the available time spending items. For smartphone versions, the
 * {@link TimeSpendingDetailActivity} is provided. For bigger devices, the fragment, which is included in the
 * {@link TimeSpendingActivity}, will be used for the detail view.
 */
public class TimeSpendingActivity extends MainActivity implements TimeSpendingFragment.OnTimeSpendingSelectedListener
{
    private static final String ARG_SELECTED_TIMESPENDING = "argSelectedTimeSpending";

    /** This fragment includes the list containing all available time spending items. */
    private TimeSpendingFragment mTimeSpendingFragment;

    /** This fragment is only used for two panes and will show the detail screen for the selected item. */
    private TimeSpendingDetailFragment mDetailFragment;

    /** Indicate two panel layout for reduced layouts. */
    private boolean mIsDualPane;

    /** Remember last selection to restore it after orientation change. */
    private int mTimeSpendingSelectedIndex = 0;


    @Override
    protected void onCreateBeforeActionBar(Bundle savedInstanceState)
    {
        setContentView(R.layout.timespending);

        // look up list and detail fragments
        FragmentManager fm = getSupportFragmentManager();
        mTimeSpendingFragment = (TimeSpendingFragment) fm.findFragmentById(R.id.timespendings);
        mDetailFragment = (TimeSpendingDetailFragment) fm.findFragmentById(R.id.timespendingDetails);

        // check panel count of layout and allow selection
        View detailsFrame = findViewById(R.id.timespendingDetails);
        mIsDualPane = (detailsFrame != null) && (detailsFrame.getVisibility() == View.VISIBLE);
        mTimeSpendingFragment.setSelectable(mIsDualPane);
        mTimeSpendingFragment.setOnTimeSpendingSelectedListener(this);

        // if two pane layout, select current item and load information
        if (mIsDualPane && savedInstanceState != null && savedInstanceState.containsKey(ARG_SELECTED_TIMESPENDING))
        {
            int position = savedInstanceState.getInt(ARG_SELECTED_TIMESPENDING);
            mTimeSpendingFragment.setSelectedPosition(position);
        }
    }


    /**
     * Store last selected timespending item to restore it after orientation change of selectable timespending list.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putInt(ARG_SELECTED_TIMESPENDING, mTimeSpendingSelectedIndex);
        super.onSaveInstanceState(outState);
    }


    /**
     * This is the callback method from the selected timespending list. If the content of the clicked timespending item
     * can be shown in the current screen, the detail fragment will be updated. Otherwise, the
     * {@link TimeSpendingDetailActivity} will be started.
     */
    @Override
    public void onTimeSpendingSelected(int itemIndex, String timeSpendingItemId)
    {
        mTimeSpendingSelectedIndex = itemIndex;
        if (mIsDualPane)
        {
            mDetailFragment.setTimeSpendingObject(timeSpendingItemId);
        }
        else
        {
            Intent mIntentDetails = new Intent(this, TimeSpendingDetailActivity.class);
            mIntentDetails.putExtra(TimeSpendingDetailActivity.BUNDLE_ARG_TIMESPENDING_ID, timeSpendingItemId);
            startActivity(mIntentDetails);
        }
    }

}
