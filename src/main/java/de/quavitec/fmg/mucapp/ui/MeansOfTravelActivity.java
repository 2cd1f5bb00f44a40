package de.quavitec.fmg.mucapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.ui.fragment.MeansOfTravelDetailFragment;
import de.quavitec.fmg.mucapp.ui.fragment.MeansOfTravelFragment;
import de.quavitec.fmg.mucapp.ui.fragment.SimpleListFragment;

/**
 * Will look different depending on the screen size. With a two pane layout it
 * will use a master-detail list model to show details on the same place without
 * creating a new Activity. For small screen devices it will use a simply list
 * and open on item selection the appropriate details Activity.
 */
public class MeansOfTravelActivity extends MainActivity
    implements SimpleListFragment.OnSimpleTypeSelectedListener {

    private static final String ARG_SELECTED_TRAVEL = "argSelectedMeansOfTravel";

    private MeansOfTravelFragment mTravelFragment;
    private MeansOfTravelDetailFragment mDetailFragment;

    private boolean mIsDualPane;
    private int mItemSelectedIndex = 0;

    @Override
    protected void onCreateBeforeActionBar(Bundle savedInstanceState) {
        setContentView(R.layout.meansoftravel);

        FragmentManager fragmentManager = getSupportFragmentManager();
        mTravelFragment = (MeansOfTravelFragment) fragmentManager.findFragmentById(R.id.meansoftravel);
        mDetailFragment = (MeansOfTravelDetailFragment) fragmentManager.findFragmentById(R.id.meansoftravelDetails);

        View detailsView = findViewById(R.id.meansoftravelDetails);
        mIsDualPane = (detailsView != null && detailsView.getVisibility() == View.VISIBLE);

        // Enable separate item selection on two pane layout
        mTravelFragment.setSelectable(mIsDualPane);
        mTravelFragment.setOnSimpleTypeSelectedListener(this);

        if (mIsDualPane && savedInstanceState != null && savedInstanceState.containsKey(ARG_SELECTED_TRAVEL)) {
            int position = savedInstanceState.getInt(ARG_SELECTED_TRAVEL);
            mTravelFragment.setSelectedPosition(position);
        }
        // NO Redirection for one pane, because this activity here is the master
        // behavior

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(ARG_SELECTED_TRAVEL, mItemSelectedIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClickedSimpleType(int index, String simpleItemId) {
        mItemSelectedIndex = index;
        if (mIsDualPane) {
            mDetailFragment.setMeansOfTravel(simpleItemId);
        } else {
            // Redirect to the Details-Activity
            final Intent intent = new Intent(this, MeansOfTravelDetailActivity.class);
            intent.putExtra(MeansOfTravelDetailActivity.BUNDLE_ARG_TRAVEL_ID, simpleItemId);
            startActivity(intent);
        }
    }

}
