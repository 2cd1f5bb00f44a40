/*
 * Shows a scrollable list of flights of one type, loading a first window through a LoaderManager
 * loader and extending it at either end on demand. The loader delivers to onLoadFinished, while
 * two AsyncTasks fetch earlier or later flights and pass the provider's whole new list to
 * earlierLoadFinished or laterLoadFinished, which replace the adapter data. A header row acts as
 * the prompt for earlier flights and a footer row as the spinner for later ones; scroll callbacks
 * start those loads. The loading flags act as locks between these paths, and the load in
 * onActivityCreated only runs if setFlightType has supplied a type by then.
 */
package de.quavitec.fmg.mucapp.ui.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.model.ArrivalFlight;
import de.quavitec.fmg.mucapp.model.DepartureFlight;
import de.quavitec.fmg.mucapp.model.Flight;
import de.quavitec.fmg.mucapp.provider.FlightProvider;
import de.quavitec.fmg.mucapp.provider.FlightProviderImpl;
import de.quavitec.fmg.mucapp.provider.NoMoreFlightsException;
import de.quavitec.fmg.mucapp.ui.util.BetterAsyncTaskLoader;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;

/**
 * Fragment for a list of flights.
 */
public class FlightsFragment extends ListFragment implements IFlightsFragment,
		AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<FlightProvider.FlightList>,
		AbsListView.OnScrollListener {

	/**
	 * Number of rows from the end of the list within which scrolling starts a load of later
	 * flights.
	 */
	private static final int SCROLL_THRESHOLD = 4;

	/**
	 * Receives flight selections; while null, clicks and programmatic selections are ignored.
	 */
	private IFlightsFragment.OnFlightSelectedListener mListener = null;

	/**
	 * Private preferences that give the page sizes for the first, later and earlier loads, each
	 * defaulting to 10.
	 */
	private SharedPreferences mPref;

	private FlightListAdapter mListAdapter;

	/**
	 * Shows when the data was loaded; visible only while the list is scrolling.
	 */
	private TextView mDisclaimer;

	/**
	 * Footer row with a spinner, attached to the list only while a later load runs.
	 */
	private View mLoadingItemLater;

	/**
	 * Header row that doubles as the earlier-flights prompt; it sits at list position 0, so
	 * adapter indices are list positions minus one.
	 */
	private View mLoadingItemEarlier;
	private ProgressBar mEarlierProgress;
	private TextView mEarlierTextView;

	/**
	 * Null until setFlightType is called; every load and every task result is checked against this
	 * value.
	 */
	private FlightProvider.Type mFlightType = null;

	/**
	 * Set by the first loader result for the current type and reset on a type change; it gates
	 * scroll loading and direct selection.
	 */
	private boolean mInitialDataIsAvailable = false;

	/**
	 * Selection requested before data arrived, applied in onLoadFinished; -1 means none.
	 */
	private int mInitialSelect = -1;

	/**
	 * Lets asynchronous callbacks skip getListView once the view is gone.
	 */
	private boolean mViewIsCreated = false;

	/**
	 * Flag to determine if a loading with wait symbol is active.
	 */
	private boolean mScrollLoadingLater = false;
	/**
	 * Starts true so the earlier-flights gesture cannot arm until the first loader result clears
	 * it.
	 */
	private boolean mScrollLoadingEarlier = true;

	/**
	 * Flag for the gesture to load earlier flights.
	 * 
	 * It will be set, if the user scrolls near the top of the list.
	 */
	private boolean step1ScrollEalier = false;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The adapter lives as long as the fragment, so it keeps its data across onDestroyView and
		// onCreateView; its constructor calls getActivity, which is attached by now.
		mListAdapter = new FlightListAdapter();
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mPref = getActivity().getSharedPreferences(
				"de.quavitec.fmg.mucapp.preferences", Context.MODE_PRIVATE);

		// Runs after mPref is set, since loadData reads the page size from it.
		loadData();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		// Both progress rows are inflated here because onViewCreated attaches them to the list.
		mLoadingItemLater =
				inflater.inflate(R.layout.loading_list_item, null);
		((TextView)mLoadingItemLater.findViewById(R.id.progressBar1Text))
				.setText(R.string.flightslist_loadLater);

		mLoadingItemEarlier =
				inflater.inflate(R.layout.loading_list_item, null);
		mEarlierProgress = (ProgressBar)
				mLoadingItemEarlier.findViewById(R.id.progressBar1);
		// The earlier row starts as a plain prompt; its spinner is shown only while
		// loadEarlierFlights runs.
		mEarlierProgress.setVisibility(View.GONE);
		mEarlierTextView = (TextView)
				mLoadingItemEarlier.findViewById(R.id.progressBar1Text);
		mEarlierTextView.setText(R.string.flightslist_beforeLoadEarlier);

		// ListFragment's own view, with its list, progress and empty text, is nested in the custom
		// layout so setListShown and setEmptyText still find their views.
		final View superView =
				super.onCreateView(inflater, container, savedInstanceState);

		final View listWrapper =
				inflater.inflate(R.layout.fragment_flight, null);
		mDisclaimer = (TextView) listWrapper.findViewById(R.id.disclaimer);
		// The size is read in pixels and set back 4 pixels smaller.
		mDisclaimer.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDisclaimer
				.getTextSize() - 4);
		mDisclaimer.setVisibility(View.GONE);

		final LinearLayout linLayout = (LinearLayout)
				listWrapper.findViewById(R.id.linearLayoutInclude);
		linLayout.addView(superView);

		return listWrapper;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The footer is added before setListAdapter and removed right after, so the ListView wraps
		// the adapter for header and footer rows; on platform versions before KitKat this is
		// needed for the later addFooterView in loadLaterFlights.
		getListView().addHeaderView(mLoadingItemEarlier);
		getListView().addFooterView(mLoadingItemLater);

		setListAdapter(mListAdapter);

		getListView().removeFooterView(mLoadingItemLater);

		Log.d(getTag(), "Initialized Adapter");

		setEmptyText(getResources().getText(R.string.flightslist_noflight));

		getListView().setOnScrollListener(this);

		// Set last, once the list is fully wired.
		mViewIsCreated = true;
	}

	@Override
	public void onDestroyView() {
		// Cleared before the view is torn down so task callbacks arriving afterwards leave the
		// list alone.
		mViewIsCreated = false;

		super.onDestroyView();
	}

	@Override
	public void setOnFlightSelectedListener(
			final IFlightsFragment.OnFlightSelectedListener listener) {
		mListener = listener;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.quavitec.fmg.mucapp.ui.fragment.IFlightsFragment#setSelectable(boolean)
	 */
	@Override
	public void setSelectable(final boolean selectable) {
		// The click listener is set in both cases; with CHOICE_MODE_NONE clicks still reach it but
		// no row stays checked.
		getListView().setOnItemClickListener(this);

		if (selectable) {
			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		} else {
			getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.quavitec.fmg.mucapp.ui.fragment.IFlightsFragment#setSelectedPosition
	 * (long)
	 */
	@Override
	public void setSelectedPosition(final long position) {
		// The position is an adapter index; onFlightClick adds the header offset.
		final int positionInt = (int) position;

		// Before the first data arrives the request is parked for onLoadFinished.
		if (mInitialDataIsAvailable) {
			onFlightClick(positionInt, true);
		} else {
			mInitialSelect = positionInt;
		}
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view,
			final int position, final long id) {
		// Subtracts the header row: tapping the first flight gives list position 1, adapter index
		// 0; tapping the header gives -1, which onFlightClick rejects.
		onFlightClick(position - 1, false);
	}

	private void onFlightClick(final int position, final boolean doSelection) {
		// A missing listener or an index outside the data makes the call a no-op.
		if (mListener != null && position >= 0 &&
				position < mListAdapter.getCount()) {

			if (doSelection) {
				// Converts back to a list position, e.g. index 4 with one header selects list row
				// 5.
				setSelection(position + getListView().getHeaderViewsCount());
			}
			final Flight flight = mListAdapter.getItem(position);
			mListener.onFlightSelected(position, flight);
		}
	}

	public Flight getFlightForPosition(final int position) {
		// Returns null rather than throwing for indices outside the current data.
		return mListAdapter != null && position < mListAdapter.getCount() &&
				position >= 0
				? mListAdapter.getItem(position) : null;
	}

	/**
	 * Callback from the task loading later flights.
	 * 
	 * @param loadedType The flight type of this loading.
	 * @param moreFlights Indicates if there are more flights available.
	 * @param newFlights The list of new flights.
	 */
	private void laterLoadFinished(final FlightProvider.Type loadedType,
			final boolean moreFlights, final FlightProvider.FlightList newFlights) {

		final Activity activity = getActivity();
		// Results for a type that has since been replaced, or arriving after detach, are dropped.
		if (activity != null && loadedType.equals(mFlightType)) {
			// There could be no more flights available
			if (mViewIsCreated) {
				final ListView listView = getListView();
				if (listView != null && mLoadingItemLater != null) {
					// Once a result is accepted, the footer is removed whatever the outcome.
					listView.removeFooterView(mLoadingItemLater);
				}
			}

			// True with a null list means the provider returned nothing without signalling the
			// end; a NoMoreFlightsException gives false with null, which changes no data.
			if (moreFlights && newFlights == null) {
				Toast.makeText(activity, R.string.flightslist_loadFailed,
						Toast.LENGTH_LONG).show();

			} else if (null != newFlights) {
				mListAdapter.setData(newFlights);
				// mScrollLoadingLater is cleared only here, so after a failure or the end of data
				// it stays set and onScroll starts no further later loads.
				if (moreFlights) {
					mScrollLoadingLater = false;
				}
			}
		}

	}

	/**
	 * Callback from the task loading earlier flights.
	 * 
	 * @param loadedType
	 *            The flight type of this loading.
	 * @param moreFlights
	 *            Indicates if there are more flights available.
	 * @param newFlights
	 *            The list of new flights.
	 */
	private void earlierLoadFinished(final FlightProvider.Type loadedType,
			final boolean moreFlights, final FlightProvider.FlightList newFlights) {

		final Activity activity = getActivity();
		if (activity != null && loadedType.equals(mFlightType)) {

			ListView listView = null;
			if (mViewIsCreated) {
				listView = getListView();
			}
			// Resets the header to its idle prompt; when no earlier flights remain it becomes
			// invisible but still holds position 0.
			if (listView != null &&
					mLoadingItemEarlier != null) {
				mEarlierProgress.setVisibility(View.GONE);
				mEarlierTextView.setText(R.string.flightslist_beforeLoadEarlier);
				if (!moreFlights) {
					mLoadingItemEarlier.setVisibility(View.INVISIBLE);
				}
			}

			// There could be no more flights available
			if (moreFlights && newFlights == null) {
				Toast.makeText(activity, R.string.flightslist_loadFailed,
						Toast.LENGTH_LONG).show();

			} else if (newFlights != null) {
				// Number of rows prepended, read before setData replaces the old list: the new
				// earlier count minus the old one.
				final int newEarlierFlights = newFlights.getCountEarlierFlights()
						- mListAdapter.getCountEarlier();
				mListAdapter.setData(newFlights);

				if (listView != null) {
					// Captures the first visible row and its pixel offset so the same flight stays
					// on screen after rows are inserted above it.
					final int curFirstVisible = listView.getFirstVisiblePosition();
					View firstView = listView.getChildAt(0);
					final int offset = firstView != null ? firstView.getTop() : 0;
					// Posted so the shift runs after the list has handled the adapter change.
					// Example: first visible 1, offset -12, 10 new earlier flights gives
					// setSelectionFromTop(11, -12).
					listView.post(new Runnable() {

						@Override
						public void run() {
							getListView().setSelectionFromTop(
									curFirstVisible + newEarlierFlights,
									offset);

							// Earlier loading is re-enabled only while more flights may exist;
							// otherwise mScrollLoadingEarlier stays true and the gesture cannot
							// arm again.
							if (moreFlights) {
								mScrollLoadingEarlier = false;
							}
						}
					});
				}
			}
		}

	}

	@Override
	public Loader<FlightProvider.FlightList> onCreateLoader(final int id, final Bundle args) {

		// FlightLoader throws IllegalArgumentException unless args hold the flight type and
		// amount.
		return new FlightLoader(getActivity(), args);
	}

	@Override
	public void onLoadFinished(final Loader<FlightProvider.FlightList> loader,
			final FlightProvider.FlightList result) {
		final Activity activity = getActivity();
		if (activity != null) {
			// Hides the progress shown by loadData or reloadData whether or not the load
			// succeeded.
			setListShown(true);
			if (null == result) {
				Toast.makeText(activity, R.string.flightslist_loadFailed,
						Toast.LENGTH_LONG).show();
			} else {
				// Also reached for reloads caused by provider changes through FlightLoader.update.
				mListAdapter.setData(result);

				if (!mInitialDataIsAvailable) {
					mInitialDataIsAvailable = true;
					// A selection requested early is applied now; this branch leaves both loading
					// flags unchanged.
					if (mInitialSelect != -1) {
						onFlightClick(mInitialSelect, true);
						mInitialSelect = -1;
					} else {
						getListView().post(new Runnable() {

							@Override
							public void run() {
								// Scrolls past the header and all earlier flights: with 5 earlier
								// flights, list position 6 is adapter index 5. The flags are
								// cleared in the same posted step, so scroll loading starts only
								// after this positioning.
								getListView().setSelection(result.getCountEarlierFlights() + 1);
								mScrollLoadingEarlier = false;
								mScrollLoadingLater = false;
							}
						});
					}
				} else {
					// After later results, loading is re-enabled once the list has handled the new
					// data.
					getListView().post(new Runnable() {

						@Override
						public void run() {
							mScrollLoadingEarlier = false;
							mScrollLoadingLater = false;
						}
					});
				}
			}
		}
	}

	@Override
	public void onLoaderReset(final Loader<FlightProvider.FlightList> loader) {
		// No reaction on reset

	}

	private void loadData() {
		// Without a flight type nothing is loaded.
		if (mFlightType != null) {
			setListShown(false);

			final int numberOfFlights =
					mPref.getInt("numberOfFlightsHome", 10);
			final Bundle args = new Bundle();
			args.putString(FlightLoader.ARG_FLIGHT_TYPE, mFlightType.name());
			args.putInt(FlightLoader.ARG_AMOUNT, numberOfFlights);
			// If a loader with id 1 already exists, initLoader reuses it and its data and ignores
			// these args.
			getLoaderManager().initLoader(1, args, this);
		}
	}

	@Override
	public void setFlightType(final FlightProvider.Type type) {
		// Ignores null and an unchanged type.
		if (type != null && mFlightType != type) {

			mInitialDataIsAvailable = false;
			// The first type is only stored, for loadData to pick up; later changes reset the
			// loading flags, show the header again and reload.
			final FlightProvider.Type oldType = mFlightType;
			mFlightType = type;

			// Reload flight data if old type is available
			if (oldType != null) {
				mScrollLoadingEarlier = false;
				mLoadingItemEarlier.setVisibility(View.VISIBLE);
				mScrollLoadingLater = false;
				reloadData();
			}
		}
	}

	private void reloadData() {
		setListShown(false);
		final int numberOfFlights = mPref.getInt("numberOfFlightsHome", 10);
		final Bundle args = new Bundle();
		args.putString(FlightLoader.ARG_FLIGHT_TYPE, mFlightType.name());
		args.putInt(FlightLoader.ARG_AMOUNT, numberOfFlights);
		// restartLoader discards the old loader so the new type and amount take effect; forceLoad
		// starts fetching at once.
		final Loader<FlightProvider.FlightList> loader = getLoaderManager().restartLoader(1, args, this);
		loader.forceLoad();
	}

	private void loadLaterFlights() {
		// Set first so onScroll does not start a second load while this one runs;
		// laterLoadFinished clears it.
		mScrollLoadingLater = true;
		final Activity activity = getActivity();
		if (activity != null) {
			getListView().addFooterView(mLoadingItemLater);

			final int additional = mPref.getInt("numberOfFlightsHomeAddLater", 10);
			// The provider is told how many later flights are already shown so it can extend
			// forward from there.
			final int curLater = mListAdapter.getCountLater();
			final LaterFlightTask task = new LaterFlightTask(activity,
					this, mFlightType, curLater, additional);
			task.execute();
		}
	}

	private void loadEarlierFlights() {
		// Locks out further earlier loads and gesture arming until earlierLoadFinished clears it.
		mScrollLoadingEarlier = true;
		final Activity activity = getActivity();
		if (activity != null) {
			mEarlierProgress.setVisibility(View.VISIBLE);
			mEarlierTextView.setText(R.string.flightslist_loadEarlier);

			final int additional = mPref.getInt("numberOfFlightsAddEarlier", 10);
			// The provider is told how many earlier flights are already shown so it can extend
			// backwards from there.
			final int curEarlier = mListAdapter.getCountEarlier();
			final EarlierFlightTask task = new EarlierFlightTask(activity,
					this, mFlightType, curEarlier, additional);
			task.execute();
		}
	}

	@Override
	public void onScroll(final AbsListView view, final int firstVisibleItem,
			final int visibleItemCount, final int totalItemCount) {

		if (mInitialDataIsAvailable && !mScrollLoadingLater) {

			// Fires when the last visible row is within SCROLL_THRESHOLD of the end; counts
			// include header and footer. Example: first 20, 8 visible, total 31 gives 28 >= 27, so
			// a load starts.
			if (firstVisibleItem + visibleItemCount >= totalItemCount
					- SCROLL_THRESHOLD) {

				Log.d(getTag(), "Scroller Load - FirstItem: "
						+ firstVisibleItem + "  VisibleItemCount: "
						+ visibleItemCount + "  TotalItemCount: "
						+ totalItemCount);

				loadLaterFlights();
			}
		}

	}

	@Override
	public void onScrollStateChanged(final AbsListView view, final int scrollState) {

		// List position of the top visible row; 0 means the header is showing.
		final int first = view.getFirstVisiblePosition();

		if (scrollState == SCROLL_STATE_IDLE) {
			mDisclaimer.setVisibility(View.GONE);

			// Two-step gesture: scrolling with the top near the header arms it, and if the list
			// comes to rest with the header visible the earlier load starts; resting lower only
			// restores the prompt. Either way the gesture is disarmed.
			if (!mScrollLoadingEarlier && step1ScrollEalier) {
				if (first == 0) {
					loadEarlierFlights();
				} else {
					mEarlierTextView.setText(R.string.flightslist_beforeLoadEarlier);
				}
				step1ScrollEalier = false;
			} else if (first == 0) {
				getListView().post(new Runnable() {

					@Override
					public void run() {
						getListView().setSelectionFromTop(1, 0);

					}
				});
			}

		} else {
			mDisclaimer.setVisibility(View.VISIBLE);

			// Arms the gesture when scrolling at or near the top while no earlier load runs.
			if (!mScrollLoadingEarlier && first <= 1) {
				step1ScrollEalier = true;
				mEarlierTextView.setText(R.string.flightslist_step1LoadEarlier);
			}
		}
	}

	/**
	 * Asynchronous task to load new flight data for earlier flights.
	 */
	private static class EarlierFlightTask
						extends AsyncTask<Void, Void, Void> {

		private final Context mContext;

		/**
		 * Weak reference, so a running task does not keep the fragment alive; results are dropped
		 * once it is collected.
		 */
		private final WeakReference<FlightsFragment> mFragment;

		private final FlightProvider.Type mFlightType;

		private final int mCurEarlier;

		private final int mAdditionalEarlier;

		/**
		 * Written in doInBackground and read in onPostExecute on the main thread; stays null if
		 * the provider signalled the end.
		 */
		private FlightProvider.FlightList newFlightList = null;

		/**
		 * Becomes false only when the provider throws NoMoreFlightsException.
		 */
		private boolean moreFlights = true;

		public EarlierFlightTask(final Context context, final FlightsFragment fragment,
				final FlightProvider.Type flightType, final int curEarlier,
				final int additionalEarlier) {

			// Only the application context is kept, so the task holds no activity.
			mContext = context.getApplicationContext();
			mFragment = new WeakReference<FlightsFragment>(fragment);
			mFlightType = flightType;
			mCurEarlier = curEarlier;
			mAdditionalEarlier = additionalEarlier;
		}

		@Override
		protected Void doInBackground(final Void... params) {
			final FlightProvider provider =
					FlightProviderImpl.getInstance(mContext);
			try {
				// Passes the count of earlier flights already shown and how many more to fetch.
				newFlightList = provider.getEarlierFlights(mFlightType,
						mCurEarlier, mAdditionalEarlier);
			} catch (final NoMoreFlightsException e) {
				moreFlights = false;
			}

			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			super.onPostExecute(result);

			// onPostExecute runs on the main thread, so the fragment callback may touch views.
			final FlightsFragment fragment = mFragment.get();
			if (fragment != null) {
				fragment.earlierLoadFinished(mFlightType, moreFlights,
						newFlightList);
			}
		}
	}

	/**
	 * Asynchronous task to load new flight data for later flights.
	 */
	private static class LaterFlightTask
						extends AsyncTask<Void, Void, Void> {

		private final Context mContext;

		private final WeakReference<FlightsFragment> mFragment;

		private final FlightProvider.Type mFlightType;

		private final int mCurLater;

		private final int mAdditionalLater;

		private FlightProvider.FlightList newFlightList = null;

		private boolean moreFlights = true;

		public LaterFlightTask(final Context context, final FlightsFragment fragment,
				final FlightProvider.Type flightType, final int curLater,
				final int additionalLater) {

			mContext = context.getApplicationContext();
			mFragment = new WeakReference<FlightsFragment>(fragment);
			mFlightType = flightType;
			mCurLater = curLater;
			mAdditionalLater = additionalLater;
		}

		@Override
		protected Void doInBackground(final Void... params) {
			final FlightProvider provider =
					FlightProviderImpl.getInstance(mContext);
			try {
				// Same scheme as EarlierFlightTask, starting from the count of later flights
				// already shown.
				newFlightList = provider.getLaterFlights(mFlightType,
						mCurLater, mAdditionalLater);
			} catch (final NoMoreFlightsException e) {
				moreFlights = false;
			}

			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			super.onPostExecute(result);

			// Skipped when the fragment has been collected.
			final FlightsFragment fragment = mFragment.get();
			if (fragment != null) {
				fragment.laterLoadFinished(mFlightType, moreFlights,
						newFlightList);
			}
		}
	}

	/**
	 * Loader for the initial flight list, reloading when the provider's data
	 * changes.
	 */
	private static class FlightLoader extends
						BetterAsyncTaskLoader<FlightProvider.FlightList>
						implements Observer {

		/**
		 * Bundle keys shared with loadData and reloadData.
		 */
		private static final String ARG_FLIGHT_TYPE = "argFlightType";
		private static final String ARG_AMOUNT = "argAmount";

		private final FlightProvider.Type mFlightType;
		private final int mAmount;
		private final FlightProvider mProvider;

		public FlightLoader(final Context context, final Bundle args) {
			super(context);

			// Both keys are required; a missing one throws before any field is set.
			if (null == args || !args.containsKey(ARG_FLIGHT_TYPE) ||
					!args.containsKey(ARG_AMOUNT)) {
				throw new IllegalArgumentException(
						"Bundle must contain flight type and amount argument!");
			}

			final String typeString = args.getString(ARG_FLIGHT_TYPE);
			// valueOf throws IllegalArgumentException for a name that is not a constant of the
			// enum.
			mFlightType = FlightProvider.Type.valueOf(typeString);
			if (null == mFlightType) {
				throw new IllegalArgumentException(
						"Flight type must be a valid enum!");
			}
			mAmount = args.getInt(ARG_AMOUNT);
			mProvider = FlightProviderImpl.getInstance(context);

		}


		@Override
		public FlightProvider.FlightList loadInBackground() {
			// Runs off the main thread; its result reaches onLoadFinished.
			return mProvider.getXFlightsFromNow(mFlightType,
					mAmount, false);
		}

		@Override
		protected void releaseResources(final FlightProvider.FlightList data) {
			// Nothing to do
		}

		@Override
		protected void onStartLoading() {
			super.onStartLoading();

			// Registers for changes to this flight type while started; onReset unregisters with
			// the same mFlightType.
			mProvider.addObserver(mFlightType, this);
		}

		@Override
		protected void onReset() {
			mProvider.removeObserver(mFlightType, this);

			super.onReset();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * java.util.Observer#update(java.util.Observable, java.lang.Object)
		 */
		@Override
		public void update(final Observable observable, final Object data) {
			// onContentChanged reloads when the loader is started, otherwise marks the content as
			// changed for the next start.
			onContentChanged();
		}

	}

	/**
	 * Internal class to hold flight data in an internal list using for the list
	 * view.
	 */
	private class FlightListAdapter extends BaseAdapter {

		/**
		 * Null until setData; its earlier-flight count splits its flights into an earlier part and
		 * the later rest.
		 */
		private FlightProvider.FlightList mFlightList;

		private DateFormat mTimeFormat;

		private DateFormat mDateFormat;

		@SuppressLint("SimpleDateFormat")
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
		public FlightListAdapter() {
			// Both formats use this zone, so times show in it whatever the device zone is.
			final TimeZone munichTz = TimeZone.getTimeZone("Europe/Berlin");
			mTimeFormat = android.text.format.DateFormat.getTimeFormat(
					FlightsFragment.this.getActivity());
			mTimeFormat.setTimeZone(munichTz);
			String datePattern;

			// getBestDateTimePattern exists only from API 18, so older devices take the pattern
			// from resources.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				datePattern = android.text.format.DateFormat.getBestDateTimePattern(
						Locale.getDefault(), "MMMd");
			} else {
				datePattern = getText(
						R.string.datepattern_mmmd).toString();
			}
			mDateFormat = new SimpleDateFormat(datePattern);
			mDateFormat.setTimeZone(munichTz);
		}

		public void setData(final FlightProvider.FlightList flights) {
			mFlightList = flights;

			// The disclaimer names the list's load time, or the current time when the list is
			// null.
			final StringBuffer disclaimerText = new StringBuffer(getResources().getString(
					R.string.flightslist_disclaimerline1));
			final Date now;

			if (flights != null) {
				now = flights.getLoadTime();
			} else {
				now = new Date();
			}

			disclaimerText.append(" ");
			disclaimerText.append(mDateFormat.format(now));
			disclaimerText.append(" ");
			disclaimerText.append(mTimeFormat.format(now));
			disclaimerText.append("\n");
			disclaimerText.append(getResources().getString(
					R.string.flightslist_disclaimerline2));

			mDisclaimer.setText(disclaimerText.toString());

			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// Zero while no data is set, so the list does not call getItem on a null list.
			return mFlightList == null ? 0 : mFlightList.getFlights().size();
		}

		public int getCountLater() {
			// Example: 25 flights with 5 earlier gives 20 later.
			return getCount() - getCountEarlier();
		}

		public int getCountEarlier() {
			return mFlightList == null ? 0 : mFlightList.getCountEarlierFlights();
		}

		@Override
		public Flight getItem(final int location) {
			// Indexes the provider list directly; callers must keep 0 <= location < getCount.
			return mFlightList.getFlights().get(location);
		}

		@Override
		public long getItemId(final int location) {
			return location;
		}

		@Override
		public View getView(final int location, final View convertView,
				final ViewGroup parentView) {

			final Flight currentFlight = getItem(location);
			View rowView = convertView;
			// Recycled rows are reused; only new rows are inflated.
			if (rowView == null) {
				rowView = getActivity().getLayoutInflater().inflate(
						R.layout.flight_list_item, null);
			}
			final TextView flightNumberTextView =
					(TextView) rowView.findViewById(R.id.flightNumber);
			final TextView flightDestinationTextView =
					(TextView) rowView.findViewById(R.id.destination);
			final TextView flightTimeTextView =
					(TextView) rowView.findViewById(R.id.flightTime);

			// Arrivals show their origin and every other flight is cast to DepartureFlight to show
			// its destination; an empty value shows the emptyString resource.
			if (ArrivalFlight.class.isAssignableFrom(currentFlight.getClass())) {
				final ArrivalFlight arrival = (ArrivalFlight) currentFlight;
				if (!TextUtils.isEmpty(arrival.getOrigin())) {
					flightDestinationTextView.setText(arrival.getOrigin());
				} else {
					flightDestinationTextView.setText(getResources().getString(
							R.string.emptyString));
				}

			} else {
				final DepartureFlight departure = (DepartureFlight) currentFlight;
				if (!TextUtils.isEmpty(departure.getDestination())) {
					flightDestinationTextView.setText(departure.getDestination());
				} else {
					flightDestinationTextView.setText(getResources().getString(
							R.string.emptyString));
				}
			}

			flightNumberTextView.setText(currentFlight.getFnr());

			String stt = "";
			// The getStt value is formatted with mTimeFormat; null leaves the cell blank.
			if (currentFlight.getStt() != null) {
				stt = mTimeFormat.format(currentFlight.getStt());
			}
			flightTimeTextView.setText(stt);

			return rowView;
		}

	}

}
