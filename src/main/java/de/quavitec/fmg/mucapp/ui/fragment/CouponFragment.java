package de.quavitec.fmg.mucapp.ui.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.model.CommercialObject;
import de.quavitec.fmg.mucapp.model.Coupon;
import de.quavitec.fmg.mucapp.provider.CouponProvider;
import de.quavitec.fmg.mucapp.provider.CouponProviderImpl;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Lists all coupons through loader 1. A selection asked for before the first load is kept and
 * applied once that load ends.
 */
public class CouponFragment extends ListFragment implements
		AdapterView.OnItemClickListener,
		LoaderManager.LoaderCallbacks<List<Coupon>> {
	
	private CouponAdapter mListAdapter;
	private OnCouponSelectedListener mListener = null;
	private boolean mInitialDataIsAvailable = false;
	/**
	 * -1 means no pending selection.
	 */
	private int mInitialSelect = -1;

	/**
	 * Listener interface to handle data set selection.
	 */
	public interface OnCouponSelectedListener {
		/**
		 * Called when something in list view has been selected.
		 * 
		 * @param listPosition
		 *            position of selected item in list.
		 * @param couponId
		 *            set id of selected data set.
		 */
		public void onOnCouponSelected(int listPosition, String couponId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mListAdapter = new CouponAdapter();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// loading data
		loadData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View superView = super.onCreateView(inflater, container,
				savedInstanceState);
		// The ListFragment's own view, with its progress and empty views, goes into this wrapper.
		// Because of that, setListShown and setEmptyText still work.
		View listWrapper = inflater.inflate(R.layout.fragment_coupon, null);
		LinearLayout linLayout = (LinearLayout) listWrapper
				.findViewById(R.id.linearLayout);
		linLayout.addView(superView);
		return listWrapper;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Set here because the list view exists only after onCreateView.
		setListAdapter(mListAdapter);
		setEmptyText(this.getResources().getText(R.string.coupon_no_coupons));
		getListView().setOnItemClickListener(this);
	}

	/**
	 * Sets listener for data set selection
	 * 
	 * @param listener
	 *            Listener to set
	 */
	public void setOnCouponSelectedListener(OnCouponSelectedListener listener) {
		mListener = listener;
	}

	/**
	 * Sets selectable state of displayed data to allow marking selected data
	 * set
	 * 
	 * @param isSelectable
	 *            set list behavior to selectable if true
	 */
	public void setSelectable(boolean isSelectable) {
		// Needs the view to exist, since getListView() is used.
		getListView().setOnItemClickListener(this);
		if (isSelectable) {
			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		} else {
			getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
		}
	}

	/**
	 * Sets selected position.
	 * 
	 * @param position
	 *            position to select.
	 */
	public void setSelectedPosition(int position) {
		// Before the first load the count is still zero, so the position is stored instead. Only
		// the latest one is kept.
		if (mInitialDataIsAvailable) {
			onCouponClick(position, true);
		} else {
			mInitialSelect = position;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		onCouponClick(position, false);
	}

	private void onCouponClick(int position, boolean doSelection) {
		// Positions out of range, or any click with no listener, are ignored. With 3 coupons,
		// position 3 does nothing.
		if (mListener != null && position >= 0
				&& position < mListAdapter.getCount()) {
			if (doSelection) {
				// Only a selection made in code scrolls; a user click is already on screen.
				setSelection(position);
			}
			Coupon clickedCoupon = mListAdapter.getItem(position);
			mListener.onOnCouponSelected(position, clickedCoupon.getId());
		}
	}

	private void loadData() {
		// Prepare UI before starting loader
		setListShown(false);
		// Force the initial load in a background thread
		Loader<List<Coupon>> loader = getLoaderManager().initLoader(1, null,
				this);
		// initLoader reuses a loader that already exists. An AsyncTaskLoader does not start on its
		// own, so forceLoad starts it.
		loader.forceLoad();
	}

	public void reloadData() {
		// Prepare UI before starting loader
		setListShown(false);
		// restartLoader drops the old loader and any result it still has pending.
		Loader<List<Coupon>> loader = getLoaderManager().restartLoader(1, null,
				this);
		loader.forceLoad();
	}

	@Override
	public Loader<List<Coupon>> onCreateLoader(int id, Bundle args) {
		return new CouponLoader(getActivity(), args);
	}

	@Override
	public void onLoadFinished(Loader<List<Coupon>> loader, List<Coupon> data) {
		this.mListAdapter.setData(data);

		// Reset UI after loader finished loading data
		setListShown(true);

		// IF initial data
		// THEN call onCouponClick to initialize selection
		if (!mInitialDataIsAvailable) {
			// The pending selection is applied only after the first load. Later reloads do not
			// apply it again.
			mInitialDataIsAvailable = true;
			if (mInitialSelect != -1) {
				onCouponClick(mInitialSelect, true);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<List<Coupon>> loader) {
		// Nothing to do yet
	}

	private static class CouponLoader extends AsyncTaskLoader<List<Coupon>> {

		public CouponLoader(Context context, Bundle args) {
			super(context);
		}

		@Override
		public List<Coupon> loadInBackground() {
			CouponProvider provider = CouponProviderImpl.getInstance(getContext());
			return provider.getCoupons();
		}
	}

	/**
	 * Adapter providing the list item views for the coupons.
	 */
	private class CouponAdapter extends BaseAdapter {

		private List<Coupon> mCoupons = new ArrayList<Coupon>();
		private DateFormat mDateFormat;

		@SuppressLint("SimpleDateFormat")
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
		public CouponAdapter() {
			// Starts empty so getCount works before any data arrives. setData replaces the whole
			// list.
			mCoupons = Collections.emptyList();

			// create DateFormat for the validity date
			final TimeZone TIMEZON_BERLIN = TimeZone.getTimeZone("Europe/Berlin");

			String datePattern;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				datePattern = android.text.format.DateFormat
						.getBestDateTimePattern(Locale.getDefault(), "MMMd");
			} else {
				// This is the fragment's getText. The adapter is built in onCreate, so the
				// fragment is attached by then.
				datePattern = getText(R.string.datepattern_mmmd).toString();
			}

			mDateFormat = new SimpleDateFormat(datePattern);
			mDateFormat.setTimeZone(TIMEZON_BERLIN);
		}

		public void setData(List<Coupon> data) {
			mCoupons = data;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mCoupons.size();
		}

		@Override
		public Coupon getItem(int position) {
			return mCoupons.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the position, not the coupon id.
			return position;
		}

		@Override
		public View getView(int location, View view, ViewGroup viewGroup) {
			// Find the current coupon:
			Coupon currentCoupon = getItem(location);

			// First check if the just inflated view is reused (convertView)
			if (view == null) {
				// Instantiate the view
				LayoutInflater inflater = getActivity().getLayoutInflater();
				view = inflater.inflate(R.layout.commercial_list_item, null);
			}

			// Find layout elements
			TextView nameTextView = (TextView) view
					.findViewById(R.id.nameTextView);
			TextView locationTextView = (TextView) view
					.findViewById(R.id.locationTextView);

			// Show current coupon name or at least a placeholder

			if (!TextUtils.isEmpty(currentCoupon.getName())) {
				// Set correct values
				nameTextView.setText(currentCoupon.getName());
			} else {
				nameTextView
						.setText(getResources().getString(R.string.emptyString));
				Log.w(getTag(), "Empty name string for commercial!");
			}

			// For example, "Shop | Mar 5"; " | Mar 5" with no object name; "Shop" with no date.
			String secondLineString = "";
			CommercialObject coObject = currentCoupon
					.getCommercialObject(getActivity());
			if (coObject != null && !TextUtils.isEmpty(coObject.getName())) {
				secondLineString += coObject.getName();
			}

			if (currentCoupon.getValidUntil() != null) {
				secondLineString += " | "
						+ mDateFormat.format(currentCoupon.getValidUntil());
			}

			if (secondLineString.length() != 0) {
				// Set correct values
				locationTextView.setText(secondLineString);
			} else {
				locationTextView.setText("");
				Log.w(getTag(), "Empty location string for Coupon!");
			}

			// Return the item view
			return view;
		}
	}

}
