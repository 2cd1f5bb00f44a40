/*
 * Shows one coupon, loaded in the background by id, with its image, name, description, validity
 * date, a barcode button and a link to the shop, restaurant or service it belongs to. A caller
 * passes an id to setCoupon, which restarts loader 1 with a CouponLoader. onLoadFinished stores
 * the result in mCoupon and renders it if the view exists, and onViewCreated renders whatever is
 * already stored, so whichever of the two comes last fills the widgets. The options menu, the
 * share intent and both button handlers all read mCoupon, and each of them does nothing or hides
 * itself while it is null.
 */
package de.quavitec.fmg.mucapp.ui.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.ShareActionProvider;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.model.CommercialObject;
import de.quavitec.fmg.mucapp.model.Coupon;
import de.quavitec.fmg.mucapp.provider.CouponProvider;
import de.quavitec.fmg.mucapp.provider.CouponProviderImpl;
import de.quavitec.fmg.mucapp.provider.SharingTextProvider;
import de.quavitec.fmg.mucapp.provider.SharingTextProviderImpl;
import de.quavitec.fmg.mucapp.ui.GastronomieDetailActivity;
import de.quavitec.fmg.mucapp.ui.ImageOnlyActivity;
import de.quavitec.fmg.mucapp.ui.ServicesDetailActivity;
import de.quavitec.fmg.mucapp.ui.ShoppingDetailActivity;
import de.quavitec.fmg.mucapp.ui.util.BetterAsyncTaskLoader;
import de.quavitec.fmg.mucapp.ui.util.PictureLoaderAsyncTask;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class CouponDetailFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Coupon> {

	private CouponProvider mProvider;
	/**
	 * Stays null until a load delivers a coupon, and becomes null again when a load finds no
	 * match.
	 */
	private Coupon mCoupon = null;
	/**
	 * The inflated detail layout, shown or hidden as a whole, opposite mCouponEmptyText.
	 */
	private View mContentView;
	private TextView mCouponEmptyText;
	private ImageView mCouponImage;
	private TextView mCouponName;
	private TextView mCouponDescription;
	private TextView mCouponDateTitle;
	private TextView mCouponDateContent;
	private Button mShowQRButton;
	private Button mLinkToCommercialObjectButton;
	private ShareActionProvider mShareActionProvider;
	/**
	 * Set by the host. If it is never set, a click on the QR button does nothing.
	 */
	private ImageOnlyActivity.ShowImageDisplayListener mShowImageDisplayListener;

	private DateFormat mDateFormat;
	/**
	 * True only between onViewCreated and onDestroyView. onLoadFinished checks it so that a load
	 * finishing outside that window does not touch views that are missing or stale.
	 */
	private boolean mViewCreated = false;

	public void setShowImageDisplayListener(ImageOnlyActivity.ShowImageDisplayListener listener) {
		mShowImageDisplayListener = listener;
	}

	@Override
	@SuppressLint("SimpleDateFormat")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set option menu
		setHasOptionsMenu(true);

		// set initial timezone
		final TimeZone TIMEZON_BERLIN = TimeZone.getTimeZone("Europe/Berlin");

		// create DateFormat for the validity date
		String datePattern;
		// From API 18 the locale picks the order for a month-and-day skeleton, for example "MMM d"
		// in US English. Older devices use a pattern from the string resources.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			datePattern = android.text.format.DateFormat
					.getBestDateTimePattern(Locale.getDefault(), "MMMd");
		} else {
			datePattern = getText(R.string.datepattern_mmmd).toString();
		}

		mDateFormat = new SimpleDateFormat(datePattern);
		// The fixed zone makes the shown day the Berlin calendar day whatever the device's zone
		// is. For example, the instant 23:30 UTC on 5 May prints as 6 May, because it is 01:30 in
		// Berlin in summer.
		mDateFormat.setTimeZone(TIMEZON_BERLIN);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Only isAddedToMyMuc and the add/remove actions use this provider, and they read it only
		// once a coupon has been loaded.
		mProvider = CouponProviderImpl.getInstance(getActivity());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.mymuc_share_item, menu);

		// Locate MenuItem with ShareActionProvider
		MenuItem item = menu.findItem(R.id.action_share);

		// Fetch and store ShareActionProvider
		mShareActionProvider = (ShareActionProvider) item
				.getActionProvider();

		// We need to call that now also; (re)call in "showCouponDetails()"
		setShareIntent();

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		final MenuItem add = menu.findItem(R.id.action_myMucAdd);
		final MenuItem remove = menu.findItem(R.id.action_myMucMinus);

		// There are three states. With no coupon, both items are hidden. With a coupon already in
		// MyMuc, only remove is shown. Otherwise only add is shown. Visibility and enabled are
		// changed together so that a hidden item cannot fire.
		final boolean show = showMyMuc();
		final boolean added = isAddedToMyMuc();

		// Buttons to add/remove coupon to/from myMuc
		if (show && added) {
			// IF a coupon with an given id is shown
			// AND is already added to myMuc
			add.setVisible(false);
			add.setEnabled(false);
			remove.setVisible(true);
			remove.setEnabled(true);
		} else if (show && !added) {
			// IF a coupon with an given id is shown
			// AND is not added to myMuc
			add.setVisible(true);
			add.setEnabled(true);
			remove.setVisible(false);
			remove.setEnabled(false);
		} else {
			// IF no coupon with an given id is shown
			// THEN we don't need any "add" or "remove" buttons
			add.setVisible(false);
			add.setEnabled(false);
			remove.setVisible(false);
			remove.setEnabled(false);
		}

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;

		switch (item.getItemId()) {
		case R.id.action_myMucAdd:
			addToMyMuc();
			break;
		case R.id.action_myMucMinus:
			removeFromMyMuc();
			break;
		default:
			// Items this fragment does not handle go to the default handling, and its result is
			// returned.
			consumed = super.onOptionsItemSelected(item);
			break;
		}

		return consumed;
	}

	private boolean showMyMuc() {
		return (mCoupon != null);
	}

	private boolean isAddedToMyMuc() {
		boolean added = false;

		if (mCoupon != null) {
			// Membership is asked of the provider by coupon id, so the menu shows the stored state
			// rather than anything cached in the fragment.
			added = mProvider.isAddedToMyMuc(mCoupon.getId());
		}

		return added;
	}

	private void addToMyMuc() {
		if (mCoupon != null) {
			// changeMyMuc returning false means the change failed, which gets a long toast.
			// Success gets a short one.
			if (!mProvider.changeMyMuc(mCoupon.getId(), true)) {
				Toast.makeText(getActivity(),
						R.string.my_muc_changeState_failed, Toast.LENGTH_LONG)
						.show();
			} else {
				Toast.makeText(getActivity(),
						R.string.my_muc_changeState_added, Toast.LENGTH_SHORT)
						.show();
			}
		}

		// The menu is refreshed even when no coupon is loaded, so the add/remove items always
		// match what is stored.
		myMucStateChanged();
	}

	private void removeFromMyMuc() {
		if (mCoupon != null) {
			if (!mProvider.changeMyMuc(mCoupon.getId(), false)) {
				Toast.makeText(getActivity(),
						R.string.my_muc_changeState_failed, Toast.LENGTH_LONG)
						.show();
			} else {
				Toast.makeText(getActivity(),
						R.string.my_muc_changeState_removed, Toast.LENGTH_SHORT)
						.show();
			}
		}

		myMucStateChanged();
	}

	private void myMucStateChanged() {
		// Refresh the options menu so it reflects the current MyMuc state
		FragmentActivity activity = getActivity();
		if (activity != null) {
			// Invalidating makes onPrepareOptionsMenu run again, which swaps the add and remove
			// items. The activity is null while the fragment is detached, and then nothing is
			// refreshed.
			activity.supportInvalidateOptionsMenu();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Context context = getActivity();

		// The layout is not attached to container because it is wrapped in the FrameLayout built
		// below.
		mContentView = inflater.inflate(R.layout.fragment_coupon_details,
				container, false);

		// The root stacks the empty text and the content over the same area. showCouponDetails
		// makes exactly one of them visible.
		FrameLayout root = new FrameLayout(context);

		mCouponEmptyText = new TextView(context);
		mCouponEmptyText.setGravity(Gravity.CENTER);
		mCouponEmptyText.setText(R.string.coupon_empty);
		root.addView(mCouponEmptyText, new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		root.addView(mContentView, new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		View linLayout = mContentView.findViewById(R.id.linearLayout);

		// Map layout elements
		mCouponImage = (ImageView) linLayout.findViewById(R.id.couponImageView);
		mCouponName = (TextView) linLayout.findViewById(R.id.name);
		// Increase display size of name
		mCouponName.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				mCouponName.getTextSize() + 2);
		mCouponDescription = (TextView) linLayout
				.findViewById(R.id.description);
		mCouponDateTitle = (TextView) linLayout
				.findViewById(R.id.validUntilTitle);
		mCouponDateContent = (TextView) linLayout
				.findViewById(R.id.validUntilContent);

		mShowQRButton = (Button) mContentView
				.findViewById(R.id.qrCodeDisplayButton);
		if (mShowQRButton != null) {
			mShowQRButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// mCoupon is read at click time, so after a reload the barcode of the newest
					// coupon is shown.
					if (mCoupon != null && mCoupon.getBarCode() != null
							&& mShowImageDisplayListener != null) {
						mShowImageDisplayListener.showImageWithUrl(mCoupon
								.getBarCode());
					}
				}
			});
		}

		mLinkToCommercialObjectButton = (Button) mContentView
				.findViewById(R.id.commercialLinkButton);
		if (mLinkToCommercialObjectButton != null) {
			mLinkToCommercialObjectButton
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Open the detail view of the linked commercial object
							if (mCoupon != null) {
								CommercialObject cObject = mCoupon
										.getCommercialObject(getActivity());

								if (cObject != null) {
									// Each commercial type opens its own detail activity with the
									// object's id under the same extra key. Any other type falls
									// out of the switch and nothing is opened.
									switch (cObject.getCommercialType()) {
									case SHOPPING:
										Intent intent = new Intent(
												getActivity(),
												ShoppingDetailActivity.class);
										intent.putExtra(
												"bundleArgCommercialId",
												cObject.getId());
										startActivity(intent);
										break;
									case GASTRONOMIE:
										intent = new Intent(getActivity(),
												GastronomieDetailActivity.class);
										intent.putExtra(
												"bundleArgCommercialId",
												cObject.getId());
										startActivity(intent);
										break;
									case SERVICES:
										intent = new Intent(getActivity(),
												ServicesDetailActivity.class);
										intent.putExtra(
												"bundleArgCommercialId",
												cObject.getId());
										startActivity(intent);
										break;
									}
								}
							}
						}
					});
		}

		// Return the wrapping root view
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Set before rendering so that later loads render too. If a load already finished, mCoupon
		// holds its result and it is shown now.
		mViewCreated = true;
		showCouponDetails();
	}

	@Override
	public void onDestroyView() {
		// Cleared before super so that a load finishing after this point leaves the widgets alone.
		mViewCreated = false;
		super.onDestroyView();
	}

	private void showCouponDetails() {
		// Add or remove coupon to MyMuc? Set correct state!
		myMucStateChanged();

		// Update share intent with the current coupon
		setShareIntent();

		// Check state of data
		if (mCoupon != null) {
			mCouponEmptyText.setVisibility(View.GONE);
			mContentView.setVisibility(View.VISIBLE);

			if (mCoupon.getImage() != null) {
				mCouponImage.setVisibility(View.VISIBLE);
				// Start image loader
				PictureLoaderAsyncTask picLoader = new PictureLoaderAsyncTask(
						getActivity(), mCoupon.getImage(), mCouponImage);
				// The image fills in asynchronously. The text fields below are set without waiting
				// for it.
				picLoader.execute();
			} else {
				mCouponImage.setVisibility(View.GONE);
			}

			// COUPON NAME
			if (!TextUtils.isEmpty(mCoupon.getName())) {
				mCouponName.setVisibility(View.VISIBLE);
				mCouponName.setText(mCoupon.getName());
			} else {
				mCouponName.setVisibility(View.GONE);
			}

			// DESCRIPTION
			if (!TextUtils.isEmpty(mCoupon.getDescription())) {
				mCouponDescription.setVisibility(View.VISIBLE);
				mCouponDescription.setText(mCoupon.getDescription());
			} else {
				mCouponDescription.setVisibility(View.GONE);
			}

			// DATE
			if (mCoupon.getValidUntil() != null) {
				mCouponDateTitle.setVisibility(View.VISIBLE);
				mCouponDateContent.setVisibility(View.VISIBLE);
				mCouponDateContent.setText(mDateFormat.format(mCoupon
						.getValidUntil()));
			} else {
				mCouponDateTitle.setVisibility(View.GONE);
				mCouponDateContent.setVisibility(View.GONE);
			}

			// QR-Code
			if (TextUtils.isEmpty(mCoupon.getBarCode())) {
				mShowQRButton.setVisibility(View.GONE);
			} else {
				mShowQRButton.setVisibility(View.VISIBLE);
			}

			// Button to commercial object
			if (mCoupon.getCommercialObject(getActivity()) == null) {
				mLinkToCommercialObjectButton.setVisibility(View.GONE);
			} else {
				mLinkToCommercialObjectButton.setVisibility(View.VISIBLE);
			}
		} else {
			// A null coupon, meaning none loaded or no match, shows only the empty text.
			mCouponEmptyText.setVisibility(View.VISIBLE);
			mContentView.setVisibility(View.GONE);
		}
	}

	private void setShareIntent() {
		// Share provider is not set before the options menu is created.
		if (mShareActionProvider != null) {

			// Prepare send opion in actionbar
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			
			// The text is empty when there is no coupon or building it failed.
			sendIntent.putExtra(Intent.EXTRA_TEXT, getShareText());

			mShareActionProvider.setShareIntent(sendIntent);
		}
	}

	private String getShareText() {
		// Starting from an empty string means both a missing coupon and a thrown exception give an
		// empty text rather than null.
		String buffer = "";

		// Create text to share
		try {
			if (mCoupon != null) {
				SharingTextProvider prov = SharingTextProviderImpl
						.getInstance(getActivity());

				buffer = prov.getFormatedString(SharingTextProvider.Type.COUPON,
						mCoupon);
			}
		} catch (Exception e) {
			// Any failure while building the text is logged under the fragment's tag and then
			// swallowed.
			Log.e(getTag(), "Could not get sharing text for Coupon!", e);
		}
		return buffer;
	}

	public void setCoupon(String id) {

		Bundle bundle = new Bundle();
		bundle.putString(CouponLoader.BUNDLE_COUPON_ID, id);

		// restartLoader replaces any earlier loader with id 1, so the newest id wins over pending
		// requests. forceLoad then starts the background work.
		Loader<Coupon> loader = getLoaderManager().restartLoader(1, bundle,
				this);
		loader.forceLoad();
	}

	@Override
	public Loader<Coupon> onCreateLoader(int id, Bundle args) {
		// args is the bundle built in setCoupon, which carries the coupon id.
		return new CouponLoader(getActivity(), args);
	}

	@Override
	public void onLoadFinished(Loader<Coupon> loader, Coupon data) {
		mCoupon = data;

		if (mViewCreated) {
			showCouponDetails();
		}

		// The no-match toast is shown even when the view does not exist yet.
		if (data == null) {
			// No data? No match!
			Toast.makeText(getActivity(), R.string.no_match, Toast.LENGTH_LONG)
					.show();
		}
	}

	@Override
	public void onLoaderReset(Loader<Coupon> loader) {
		// Nothing to do yet
	}

	private static class CouponLoader extends BetterAsyncTaskLoader<Coupon> {

		/**
		 * The key is used only to carry the id from setCoupon into the constructor.
		 */
		public static final String BUNDLE_COUPON_ID = "bundleNewsId";

		private final String id;

		public CouponLoader(Context context, Bundle args) {
			super(context);

			// A missing bundle or a missing key throws. A key that is present with a null value
			// passes.
			if (args == null || !args.containsKey(BUNDLE_COUPON_ID)) {
				throw new IllegalArgumentException(
						"Bundle must contain coupon id!");
			}

			this.id = args.getString(BUNDLE_COUPON_ID);
		}

		@Override
		protected void releaseResources(Coupon data) {
			// Nothing to do yet
		}

		@Override
		public Coupon loadInBackground() {
			CouponProvider provider = CouponProviderImpl.getInstance(getContext());

			// This runs on the loader's background thread. A null result reaches onLoadFinished,
			// which shows the empty state and a no-match toast.
			return provider.getCouponById(id);
		}
	}
}
