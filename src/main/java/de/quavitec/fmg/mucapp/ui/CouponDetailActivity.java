package de.quavitec.fmg.mucapp.ui;

import android.content.Intent;
import android.os.Bundle;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.ui.fragment.CouponDetailFragment;

public class CouponDetailActivity extends MainActivity implements ImageOnlyActivity.ShowImageDisplayListener {

	private CouponDetailFragment mDetailFragment;

	/**
	 * If flag is set to true, the coupon is show in any case
	 * Sometimes when fallback activity is selected, this value is set to true
	 * to ensure the coupon is shown even when a tablet device invokes
	 */
	private boolean mIgnoreTwoPane = false;

	/**
	 * Key if layout requires mandatory layout one or two pane selection
	 */
	public static final String BUNDLE_ARG_IGNORE_TWOPANE = "bundleArgIgnore2Pane";

	/**
	 * Key to pass coupon object id
	 */
	public static final String BUNDLE_ARG_COUPON_ID = "bundleArgCouponId";

	@Override
	protected void onCreateBeforeActionBar(Bundle savedInstanceState) {
		setContentView(R.layout.coupondetails);

		// Ensure that the data is loaded
		EntryMainActivity.doEntryLoading(this, false);

		String couponObject = null;

		Bundle args = getIntent().getExtras();
		if (args != null) {
			if (args.containsKey(BUNDLE_ARG_COUPON_ID))
				couponObject = args.getString(BUNDLE_ARG_COUPON_ID);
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
			mDetailFragment = (CouponDetailFragment)getSupportFragmentManager().findFragmentById(R.id.details);
			if (couponObject != null) {
				mDetailFragment.setCoupon(couponObject);
				mDetailFragment.setShowImageDisplayListener(this);
			}
		}

	}

	@Override
	public void showImageWithUrl(String url) {
		Intent intent = new Intent(this, ImageOnlyActivity.class);
		intent.putExtra("imageOnlyURL", url);
		startActivity(intent);

	}
}
