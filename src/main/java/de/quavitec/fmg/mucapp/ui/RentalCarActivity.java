/*
 * Shows a list of rental cars and, when the layout's detail pane is present and visible, shows the
 * chosen car beside the list; otherwise a tap opens RentalCarDetailActivity with the car's id. The
 * list fragment reports taps through onClickedSimpleType, which records the index so
 * onSaveInstanceState can store it and a later creation can reselect it.
 */
package de.quavitec.fmg.mucapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.ui.fragment.RentalCarDetailFragment;
import de.quavitec.fmg.mucapp.ui.fragment.RentalCarFragment;
import de.quavitec.fmg.mucapp.ui.fragment.SimpleListFragment;

public class RentalCarActivity extends MainActivity implements SimpleListFragment.OnSimpleTypeSelectedListener {
	private static final String ARG_SELECTED_RENTALCAR = "argSelectedRentalCar";
	
	private RentalCarFragment mRentalCarFragment;
	private RentalCarDetailFragment mDetailFragment;
	private boolean mIsDualPane;

	/**
	 * Stays 0 until a tap, so a save before any selection stores index 0.
	 */
	private int mItemSelectedIndex = 0;

	@Override
	protected void onCreateBeforeActionBar(Bundle savedInstanceState) {
		setContentView(R.layout.rentalcar);

		FragmentManager fm = getSupportFragmentManager();
		mRentalCarFragment = (RentalCarFragment) fm.findFragmentById(R.id.rentalcar);
		mDetailFragment = (RentalCarDetailFragment) fm.findFragmentById(R.id.rentalcarDetails);

		View detailFragment = findViewById(R.id.rentalcarDetails);
		// A detail view that exists but is hidden still counts as single-pane.
		mIsDualPane = detailFragment != null && detailFragment.getVisibility() == View.VISIBLE;

		// Rows only stay highlighted in dual-pane mode, where a selection is shown beside the
		// list.
		mRentalCarFragment.setSelectable(mIsDualPane);
		mRentalCarFragment.setOnSimpleTypeSelectedListener(this);
		
		// The saved index is reapplied only in dual-pane mode, so rotating into single-pane does
		// not reopen the detail screen.
		if (mIsDualPane && savedInstanceState != null && savedInstanceState.containsKey(ARG_SELECTED_RENTALCAR)) {
			int index = savedInstanceState.getInt(ARG_SELECTED_RENTALCAR);
			mRentalCarFragment.setSelectedPosition(index);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt(ARG_SELECTED_RENTALCAR, mItemSelectedIndex);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onClickedSimpleType(int index, String simpleItemId) {
		mItemSelectedIndex = index; 
		if (mIsDualPane) {
			mDetailFragment.setCommercialObject(simpleItemId);
		} else {
			Intent intent = new Intent(this, RentalCarDetailActivity.class);
			intent.putExtra(RentalCarDetailActivity.BUNDLE_ARG_RENTALCAR_ID, simpleItemId);
			startActivity(intent);
		}
	}
}
