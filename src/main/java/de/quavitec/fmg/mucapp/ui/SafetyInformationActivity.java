package de.quavitec.fmg.mucapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.ui.fragment.SafetyInformationDetailFragment;
import de.quavitec.fmg.mucapp.ui.fragment.SafetyInformationFragment;
import de.quavitec.fmg.mucapp.ui.fragment.SimpleListFragment;

/**
 * The {@link SafetyInformationActivity} will show a fragment with all available safety information in the
 * corresponding database. If two panes capable device, a {@link SafetyInformationDetailFragment} will also be displayed
 * on the same screen as required.
 */
public class SafetyInformationActivity extends MainActivity implements SimpleListFragment.OnSimpleTypeSelectedListener
{
    private static final String ARG_SELECTED_INFO = "argSelectedSafetyInformation";

    /** Safety information fragment to be used and shown, if required. */
    private SafetyInformationFragment mSafetyFragment;

    /** Detail fragment for the chosen safety information. */
    private SafetyInformationDetailFragment mDetailFragment;

    /** Indicates if the screen shows two or only one panel at a time. */
    private boolean mIsDualPane;

    /** The index of the selected item within the safety information list. */
    private int mItemSelectedIndex = 0;


    @Override
    protected void onCreateBeforeActionBar(Bundle savedInstanceState)
    {
        setContentView(R.layout.safetyinfo);

        // look up list and detail fragments
        FragmentManager fm = getSupportFragmentManager();
        mSafetyFragment = (SafetyInformationFragment) fm.findFragmentById(R.id.safetyinfo);
        mDetailFragment = (SafetyInformationDetailFragment) fm.findFragmentById(R.id.safetyinfoDetails);

        // check panel count of layout and allow selection
        View details = findViewById(R.id.safetyinfoDetails);
        mIsDualPane = (details != null) && (details.getVisibility() == View.VISIBLE);
        mSafetyFragment.setSelectable(mIsDualPane);
        mSafetyFragment.setOnSimpleTypeSelectedListener(this);

        // if two pane layout, select current item (no default for safety informations) and load information
        if (mIsDualPane && savedInstanceState != null && savedInstanceState.containsKey(ARG_SELECTED_INFO))
        {
            int position = savedInstanceState.getInt(ARG_SELECTED_INFO);
            mSafetyFragment.setSelectedPosition(position);
        }
    }


    /**
     * Store last selected safety information item to restore it after orientation change of selectable safety
     * information list.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putInt(ARG_SELECTED_INFO, mItemSelectedIndex);
        super.onSaveInstanceState(outState);
    }


    /**
     * Callback method after clicking on a specific safety information item. It will update the details fragment for
     * the selected item if existing, or it will start a new detail activity
     * ({@link SafetyInformationDetailActivity}) to show the information in single pane layout.
     */
    @Override
    public void onClickedSimpleType(final int itemIndex, final String safetyItemId)
    {
        mItemSelectedIndex = itemIndex;
        if (mIsDualPane)
        {
            mDetailFragment.setSafetyInformation(safetyItemId);
        }
        else
        {
            Intent mIntentDetails = new Intent(this, SafetyInformationDetailActivity.class);
            mIntentDetails.putExtra(SafetyInformationDetailActivity.BUNDLE_ARG_SAFETYINFO_ID, safetyItemId);
            startActivity(mIntentDetails);
        }
    }

}
