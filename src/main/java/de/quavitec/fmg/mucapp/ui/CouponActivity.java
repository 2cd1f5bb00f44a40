package de.quavitec.fmg.mucapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.ui.dialog.CouponInfoDialog;
import de.quavitec.fmg.mucapp.ui.fragment.CouponDetailFragment;
import de.quavitec.fmg.mucapp.ui.fragment.CouponFragment;

public class CouponActivity extends MainActivity implements CouponFragment.OnCouponSelectedListener {

	private static final String ARG_SELECTED_COUPON = "argSelectedCoupon";
	private static final String DIALOG_TAG_INFO = "tagDialogCouponInfo";

	private CouponFragment mCouponFragment;
	private CouponDetailFragment mDetailFragment;

	private boolean mIsDualPane = false;
	private int mItemSelectedIndex = 0;

	@Override
	protected void onCreateBeforeActionBar(Bundle savedInstanceState) {
		setContentView(R.layout.coupon);

		// two pane versions behave differently
		FragmentManager fm = getSupportFragmentManager();
		mCouponFragment = (CouponFragment)fm.findFragmentById(R.id.coupon);
		mDetailFragment = (CouponDetailFragment)fm.findFragmentById(R.id.couponDetails);

		// The details view is only present and visible in the two pane layout
		View underDetails = findViewById(R.id.couponDetails);
		mIsDualPane = underDetails != null && underDetails.getVisibility() == View.VISIBLE;

		mCouponFragment.setSelectable(mIsDualPane);
		mCouponFragment.setOnCouponSelectedListener(this);

		// if two pane, restore the selected position
		if (mIsDualPane && savedInstanceState != null && savedInstanceState.containsKey(ARG_SELECTED_COUPON)) {
			int restoredPosition = savedInstanceState.getInt(ARG_SELECTED_COUPON);
			mCouponFragment.setSelectedPosition(restoredPosition);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.coupon, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.action_coupon:
				showInfo();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void showInfo() {
		CouponInfoDialog couponInfo = new CouponInfoDialog();
		couponInfo.show(getSupportFragmentManager(), DIALOG_TAG_INFO);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt(ARG_SELECTED_COUPON, mItemSelectedIndex);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Callback method from CouponFragment as OnCouponSelectedListener
	 * Indicates that a coupon was selected.
	 * Decide if the master detail to right side or start new activity
	 */
	@Override
	public void onOnCouponSelected(int position, String itemSelected) {
		mItemSelectedIndex = position;

		// In dual-pane mode, list view highlights selected item.
		if (mIsDualPane) {
			// If fragment is visible, update its content
			mDetailFragment.setCoupon(itemSelected);
		}
		else {
			// Otherwise, launch new activity to show the information
			Intent intent = new Intent(this, CouponDetailActivity.class);
			intent.putExtra(CouponDetailActivity.BUNDLE_ARG_COUPON_ID, itemSelected);
			startActivity(intent);
		}
	}
}
