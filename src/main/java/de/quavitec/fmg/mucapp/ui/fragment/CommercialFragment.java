/*
 * Shows a list of commercial objects of one type that can be narrowed by a place radio group, an
 * area spinner, a category spinner and a search query, and reports the chosen object's id to a
 * listener. Three loaders run through one LoaderCallbacks implementation: one fills the area
 * spinner, one fills the category spinner, and one, keyed by the type's ordinal, fills the list
 * from the current filter fields. Each filter change rebuilds the loader arguments from these
 * shared fields and restarts the list loader. setCommercialType must be called before
 * onActivityCreated runs, since every loader request reads the type's name.
 */
package de.quavitec.fmg.mucapp.ui.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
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
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import de.quavitec.fmg.mucapp.R;
import de.quavitec.fmg.mucapp.model.CommercialObject;
import de.quavitec.fmg.mucapp.provider.CommercialProvider;
import de.quavitec.fmg.mucapp.provider.CommercialProviderImpl;
import de.quavitec.fmg.mucapp.ui.util.BetterAsyncTaskLoader;

/**
 * This fragment displays a filterable list of commercial objects.
 */
public class CommercialFragment extends ListFragment implements
		AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
	
	// internal argument for maintaining state
	private static final String ARG_PLACE_SELECTED = "argPlaceSelectedIndex";
	private static final String ARG_AREA_SELECTED = "argAreaSelected";
	private static final String ARG_CATEGORY_SELECTED = "argCategorySelected";
	
	/**
	 * Set through setCommercialType and read by every loader request, so it must be non-null
	 * before onActivityCreated runs.
	 */
	private CommercialObject.CommercialType mCommercialType;
	
	private OnCommercialSelectedListener mListener = null;
	private Spinner mSpinnerArea;
	private Spinner mSpinnerCategory;
	private CommercialAdapter mListAdapter;
	private CommercialAreasAdapter mAreaAdapter;
	private CommercialCategoryAdapter mCategoryAdapter;
	private RadioButton[] mRadio;
	
	/**
	 * Becomes true when the first list load finishes. Until then setSelectedPosition stores the
	 * position in mInitialSelect instead of selecting it, and -1 there means no selection is
	 * pending.
	 */
	private boolean mInitialDataIsAvailable = false;
	private int mInitialSelect = -1;
	
	/**
	 * Index of the checked place radio button: 0 is all, 1 is public, 2 is nonpublic. It is saved
	 * in the instance state and kept in step with mPlaceSelected.
	 */
	private int mRadioSelected = 0;
	private CommercialObject.Place mPlaceSelected = null;
	/**
	 * Null means no filter, so the matching key is left out of the loader arguments. mAreaSelected
	 * holds the area's display text, while mCategorySelected holds the category's internal name
	 * rather than its title.
	 */
	private String mAreaSelected = null;
	private String mCategorySelected = null;
	/**
	 * Search text passed to the list loader. reloadData resets it to null and loadSearch sets it.
	 */
	private String mCurSearchFilter = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(ARG_PLACE_SELECTED)) {
				// Rebuilds the place filter from the saved radio index with the same mapping
				// onClick uses. Any other index leaves no place filter.
				mRadioSelected = savedInstanceState.getInt(ARG_PLACE_SELECTED);
				mPlaceSelected = (mRadioSelected == 1) ? CommercialObject.Place.PUBLIC
						: (mRadioSelected == 2) ? CommercialObject.Place.NONPUBLIC : null;
			}
			if (savedInstanceState.containsKey(ARG_AREA_SELECTED)) {
				mAreaSelected = savedInstanceState.getString(ARG_AREA_SELECTED);
			}
			if (savedInstanceState.containsKey(ARG_CATEGORY_SELECTED)) {
				mCategorySelected = savedInstanceState.getString(ARG_CATEGORY_SELECTED);
			}
		}
		
		// create the list adapter
		mListAdapter = new CommercialAdapter();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Only the radio index is stored, and onCreate rebuilds the place enum from it. Null area
		// or category strings are saved as well and restore as null.
		outState.putInt(ARG_PLACE_SELECTED, mRadioSelected);
		outState.putString(ARG_AREA_SELECTED, mAreaSelected);
		outState.putString(ARG_CATEGORY_SELECTED, mCategorySelected);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// load spinner of the commercial areas
		loadAreas();
		// Starts the category loader the same way. Both spinner loaders and the list loader report
		// back to this fragment.
		setUpSpinners();
		
		// load data
		loadData();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The ListFragment's own view holds the list, its progress indicator and the empty text.
		// Keeping it lets setListShown and setEmptyText work once it is nested in the wrapper.
		View superView = super.onCreateView(inflater, container, savedInstanceState);
		
		// add listView into listWrapper
		View listWrapper = inflater.inflate(R.layout.fragment_commercial, null);
		LinearLayout linLayout = (LinearLayout)listWrapper.findViewById(R.id.linearLayout);
		
		// find radio buttons and set listener
		mRadio = new RadioButton[3];
		mRadio[0] = (RadioButton)listWrapper.findViewById(R.id.radio_place_all);
		mRadio[1] = (RadioButton)listWrapper.findViewById(R.id.radio_place_public);
		mRadio[2] = (RadioButton)listWrapper.findViewById(R.id.radio_place_nonpublic);
		// Restores the saved radio index. An index outside 0..2 falls back to the first button and
		// resets the field, so the field stays a valid array index.
		if (mRadioSelected >= 0 && mRadioSelected < mRadio.length) {
			mRadio[mRadioSelected].setChecked(true);
		} else {
			mRadioSelected = 0;
			mRadio[0].setChecked(true);
		}

		// Clicks go to onClick, which maps the button id to the place filter and restarts the list
		// loader.
		for (int i=0; i<mRadio.length; i++) {
			mRadio[i].setOnClickListener(this);
		}
		
		// setup the area spinner
		mSpinnerArea = (Spinner)listWrapper.findViewById(R.id.area);
		mSpinnerArea.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// The area filter is the displayed text itself, which for positions above 0 is the
				// cursor's location column.
				String item = mAreaAdapter.getItem(pos).toString();
				// Position 0 is the 'all' entry. While the adapter has no cursor, a selection of
				// position 0 keeps mAreaSelected, so onLoadFinished can restore a saved area once
				// the areas arrive. Either way the list is reloaded.
				if (pos == 0) { if (mAreaAdapter.mCursor != null) mAreaSelected = null; }
				else { mAreaSelected = item; }
				reloadFilter();
			}
			
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// setup the category spinner
		mSpinnerCategory = (Spinner)listWrapper.findViewById(R.id.category);
		mSpinnerCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Follows the same rule as the area spinner, but the filter stores the category's
				// internal name from the name column, while the spinner shows the title column.
				if (pos == 0) { if (mCategoryAdapter.mCursor != null) mCategorySelected = null; }
				else { mCategorySelected = mCategoryAdapter.getInternalName(pos); }
				reloadFilter();
			}
			
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// Set up the spinner adapters
		CharSequence allAreas = getText(R.string.commercial_all_locations);
		// Both spinners start with only the 'all' entry, because their adapters count one item
		// until a cursor is set.
		mAreaAdapter = new CommercialAreasAdapter(allAreas, R.layout.simple_spinner_item_centered, android.R.layout.simple_spinner_dropdown_item);
		mSpinnerArea.setAdapter(mAreaAdapter);
		CharSequence allCategories = getText(R.string.commercial_all_categories);
		mCategoryAdapter = new CommercialCategoryAdapter(allCategories, R.layout.simple_spinner_item_centered, android.R.layout.simple_spinner_dropdown_item);
		mSpinnerCategory.setAdapter(mCategoryAdapter);
		
		// add old superView
		linLayout.addView(superView);
		
		// done...
		return listWrapper;
	}
	
	private void setUpSpinners() {
		// Starts the category loader with the type argument. forceLoad makes it query now, even
		// when initLoader reused an existing loader.
		Bundle args = new Bundle();
		args.putString(CommercialLoader.ARG_COMMERCIAL_TYPE, mCommercialType.name());
		Loader<Cursor> loader = getLoaderManager().initLoader(ID_COMMERCIAL_CATEGORIES, args, this);
		loader.forceLoad();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	
		// set the list adapter to show data
		setListAdapter(mListAdapter);
	
		// set text for an empty list
		setEmptyText(getResources().getText(R.string.no_matches));
	}

	public void setOnCommercialSelectedListener(OnCommercialSelectedListener listener) {
		mListener = listener;
	}
	
	public void setSelectable(boolean selectable) {
		// The item click listener is set in both cases. The selectable flag only switches whether
		// the list keeps a single checked item.
		getListView().setOnItemClickListener(this);
		if (selectable) {
			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		} else {
			getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
		}
	}
	
	/**
	 * Set selection to specified position and do callback, when data is already
	 * available. Otherwise when data is still in background loading, postpones
	 * the selection until data is loaded.
	 * @param position specified position to select.
	 */
	public void setSelectedPosition(int position) {
		// Before the first list load the adapter is empty, so the position is kept and applied in
		// onLoadFinished.
		if (mInitialDataIsAvailable) {
			onCommercialClick(position, true);
		} else {
			mInitialSelect = position;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		onCommercialClick(position, false);
	}
    
    private void onCommercialClick(int position, boolean doSelection) {
		// The call is ignored when there is no listener or the position lies outside the current
		// cursor, for example position 5 after a filter left 3 rows.
		if (mListener != null && position >= 0 && position < mListAdapter.getCount()) {
        	if (doSelection) {
        		// done, when item is selected from program side.
        		// in user selection case the listview takes care of selection.
        		setSelection(position);
        	}
        	// The listener gets the row's id column as a string, read by moving the list cursor to
        	// that position.
        	String commercialId = mListAdapter.getItem(position);
        	mListener.onCommercialSelected(position, commercialId);
        }
    }
    
	// used to query list data from asynctask loader
	private static final int ID_COMMERCIAL_AREAS = 1000;
	/**
	 * The list loader uses the type's ordinal as its id, so onCreateLoader builds a list loader
	 * for any id other than these two constants.
	 */
	private static final int ID_COMMERCIAL_CATEGORIES = 2000;
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return (id == ID_COMMERCIAL_AREAS)
					? new CommercialAreasLoader(getActivity(), args)
					: (id == ID_COMMERCIAL_CATEGORIES)
						? new CommercialCategoryLoader(getActivity(), args)
						: new CommercialLoader(getActivity(), args);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor result) {
		// The loader is told apart by its class rather than its id, since the list loader's id
		// depends on the type.
		if (CommercialAreasLoader.class.isAssignableFrom(loader.getClass())) {
			mAreaAdapter.setData(result);
			// Moves the spinner to a restored area. An area that is no longer present maps to
			// position 0, the 'all' entry.
			if (mAreaSelected != null) {
				int posArea = mAreaAdapter.getPosition(mAreaSelected);
				mSpinnerArea.setSelection(posArea);
			}
		} else if (CommercialCategoryLoader.class.isAssignableFrom(loader.getClass())) {
			mCategoryAdapter.setData(result);
			if (mCategorySelected != null) {
				int pos = mCategoryAdapter.getPosition(mCategorySelected);
				mSpinnerCategory.setSelection(pos);
			}
		} else if (CommercialLoader.class.isAssignableFrom(loader.getClass())) {
			mListAdapter.setData(result);
			
			// The list should be now shown.
			setListShown(true);
			
			// Only the first list load applies a selection pending from setSelectedPosition. Later
			// filter reloads don't select again.
			if (!mInitialDataIsAvailable) {
				mInitialDataIsAvailable = true;
				
				if (mInitialSelect != -1) {
					onCommercialClick(mInitialSelect, true);
				}
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor because the loader's data is no longer valid. The null checks
		// keep this from failing when an adapter has not been created.
		if (CommercialAreasLoader.class.isAssignableFrom(loader.getClass())) {
			if (mAreaAdapter != null) mAreaAdapter.setData(null);
		} else if (CommercialCategoryLoader.class.isAssignableFrom(loader.getClass())) {
			if (mCategoryAdapter != null) mCategoryAdapter.setData(null);
		} else {
			if (mListAdapter != null) mListAdapter.setData(null);
		}
	}
	
	public void setCommercialType(CommercialObject.CommercialType type) {
		mCommercialType = type;
	}
	
	/**
	 * Starts the area loader, which needs only the commercial type.
	 */
	private void loadAreas() {
		Bundle args = new Bundle();
		args.putString(CommercialLoader.ARG_COMMERCIAL_TYPE, mCommercialType.name());
		Loader<Cursor> loader = getLoaderManager().initLoader(ID_COMMERCIAL_AREAS, args, this);
		loader.forceLoad();
	}
	
	private void loadData() {
		// Hides the list behind the progress indicator until onLoadFinished calls
		// setListShown(true).
		setListShown(false);
		Bundle args = new Bundle();
		args.putString(CommercialLoader.ARG_COMMERCIAL_TYPE, mCommercialType.name());
		// The query key is put even when its value is null, and the loader then reads a null
		// query. Null filters are left out, which the loader also reads as null.
		args.putString(CommercialLoader.ARG_SEARCH_QUERY, mCurSearchFilter);
		if (mCategorySelected != null) {
			args.putString(CommercialLoader.ARG_FILTER_CATEGORY, mCategorySelected);
		}
		if (mAreaSelected != null) {
			args.putString(CommercialLoader.ARG_FILTER_LOCATION, mAreaSelected);
		}
		if (mPlaceSelected != null) {
			args.putString(CommercialLoader.ARG_FILTER_PLACE, mPlaceSelected.name());
		}
		// initLoader keeps an existing loader with this id, including the arguments it was built
		// with. reloadFilter uses restartLoader instead, so that new filter values take effect.
		Loader<Cursor> loader = getLoaderManager().initLoader(mCommercialType.ordinal(), args, this);
		loader.forceLoad();
	}

	public void reloadData() {
		// Clears the search but keeps the place, area and category filters.
		mCurSearchFilter = null;
		setListShown(false);
		
		// load new data from commercialProvider
		reloadFilter();
	}
	
	public void loadSearch(String query) {
		mCurSearchFilter = query;
		reloadFilter();
	}
	
	/**
	 * Builds the same arguments as loadData from the current fields. restartLoader drops any
	 * loader with this id and builds a new one with these arguments.
	 */
	private void reloadFilter() {
		Bundle args = new Bundle();
		args.putString(CommercialLoader.ARG_COMMERCIAL_TYPE, mCommercialType.name());
		args.putString(CommercialLoader.ARG_SEARCH_QUERY, mCurSearchFilter);
		if (mCategorySelected != null) {
			args.putString(CommercialLoader.ARG_FILTER_CATEGORY, mCategorySelected);
		}
		if (mAreaSelected != null) {
			args.putString(CommercialLoader.ARG_FILTER_LOCATION, mAreaSelected);
		}
		if (mPlaceSelected != null) {
			args.putString(CommercialLoader.ARG_FILTER_PLACE, mPlaceSelected.name());
		}
		Loader<Cursor> loader = getLoaderManager().restartLoader(mCommercialType.ordinal(), args, this);
		loader.forceLoad();
	}
	
	@Override
	public void onClick(View v) {
		// Only radio buttons are handled. A click on a button that is already checked still
		// restarts the list loader, with unchanged filters.
		if (RadioButton.class.isAssignableFrom(v.getClass())) {
        	RadioButton r = (RadioButton)v;
        	switch (r.getId()) {
        		case R.id.radio_place_all:
        			if (r.isChecked()) {
        				mRadioSelected = 0;
        				mPlaceSelected = null;
        			}
        			break;
        		case R.id.radio_place_public:
        			if (r.isChecked()) {
        				mRadioSelected = 1;
        				mPlaceSelected = CommercialObject.Place.PUBLIC;
        			}
        			break;
        		case R.id.radio_place_nonpublic:
        			if (r.isChecked()) {
        				mRadioSelected = 2;
        				mPlaceSelected = CommercialObject.Place.NONPUBLIC;
        			}
        			break;
        	}
        	reloadFilter();
		}
	}
	
	public interface OnCommercialSelectedListener {
		public void onCommercialSelected(int position, String commercialId);
	}
	
	/**
	 * Backs the list with a cursor of id, name, location and locationDetail columns, the
	 * projection CommercialLoader requests. With no cursor it has zero rows.
	 */
	private class CommercialAdapter extends BaseAdapter {
		/**
		 * Column indexes are looked up on first use and cached, so every cursor set later must
		 * have the same column layout.
		 */
		private int columIndexId = -1;
		private int columIndexName = -1;
		private int columIndexLocation = -1;
		private int columIndexLocationDetail = -1;
		private Cursor mCommercialObjects = null;
		public void setData(Cursor commercialObjects) {
			mCommercialObjects = commercialObjects;
			notifyDataSetChanged();
		}
		@Override public int getCount() { return (mCommercialObjects == null) ? 0 : mCommercialObjects.getCount(); }
		@Override public String getItem(int location) {
			// The item is the row's id column, read after moving the cursor to that row.
			mCommercialObjects.moveToPosition(location);
			// first call -> get column indexes and cache them
			if (columIndexId == -1) { columIndexId = mCommercialObjects.getColumnIndex("id"); }
			// return requested commercial object
			return mCommercialObjects.getString(columIndexId);
		}
		@Override public long getItemId(int location) { return location; }
		@Override public View getView(int position, View convertView, ViewGroup parentView) {
			// We need a valid "convertView", that is our item view, on which
			// we set some desired values from the current cursor.
			// move pointer to the current position
			mCommercialObjects.moveToPosition(position);
			// create view, when needed
			if (convertView == null) {
				// New rows are inflated with no parent. Recycled views are reused, and only their
				// texts are set.
				convertView = getActivity().getLayoutInflater().inflate(R.layout.commercial_list_item, null);
			}
			// find views
			TextView nameTextView = (TextView)convertView.findViewById(R.id.nameTextView);
			TextView locationTextView = (TextView)convertView.findViewById(R.id.locationTextView);
			// get column indexes and cache them
			if (columIndexName == -1) { columIndexName = mCommercialObjects.getColumnIndex("name"); }
			if (columIndexLocation == -1) { columIndexLocation = mCommercialObjects.getColumnIndex("location"); }
			if (columIndexLocationDetail == -1) { columIndexLocationDetail = mCommercialObjects.getColumnIndex("locationDetail"); }
			// get data from columns
			String name = mCommercialObjects.getString(columIndexName);
			String location = mCommercialObjects.getString(columIndexLocation);
			String locationDetail = mCommercialObjects.getString(columIndexLocationDetail);
			// and set data
			if (!TextUtils.isEmpty(name)) { nameTextView.setText(name); }
			else {
				nameTextView.setText(getResources().getString(R.string.emptyString));
				Log.w(getTag(), "Empty name string for commercial!");
			}
			// Location and detail are joined with ' / ', so 'A' and '2' give 'A / 2'. An empty
			// detail shows the location alone, and an empty location clears the text whatever the
			// detail holds.
			if (!TextUtils.isEmpty(location)) {
				if (!TextUtils.isEmpty(locationDetail)) {
					locationTextView.setText(location + " / " + locationDetail);
				} else {
					locationTextView.setText(location);
				}
			} else {
				locationTextView.setText("");
				Log.w(getTag(), "Empty location string for commercial!");
			}
			// done...
			return convertView;
		}
	}
	
	/**
	 * Spinner adapter whose first entry is a fixed label and whose other entries are cursor rows,
	 * so a position p above 0 reads cursor row p-1.
	 */
	private class CommercialAreasAdapter extends BaseAdapter {
		
		private final CharSequence mFirstItem;
		private final int mResource;
		private final int mDropdownResource;
		
		private int columIndexLocation = -1;
		/**
		 * Protected so the spinner listeners and the category subclass can read it. It is null
		 * until the loader delivers data.
		 */
		protected Cursor mCursor = null;

		public CommercialAreasAdapter(CharSequence firstItem, int resource, int dropdownResource) {
			if (firstItem != null) {
				mFirstItem = firstItem;
			} else {
				mFirstItem = "";
			}
			mResource = resource;
			mDropdownResource = dropdownResource;
		}
		
		public void setData(Cursor cursor) {
			mCursor = cursor;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			// One more than the cursor's row count, for the fixed first entry: 3 areas give 4
			// entries. With no cursor only the label remains.
			return (mCursor == null) ? 1 : mCursor.getCount() + 1;
		}

		@Override
		public CharSequence getItem(int position) {
			CharSequence rval = mFirstItem;
			if (position != 0) {
				// Position 2, for example, reads cursor row 1, the second area.
				mCursor.moveToPosition(position-1);
				// get column index and cache
				if (columIndexLocation == -1) { columIndexLocation = mCursor.getColumnIndex("location"); }
				// return requested data
				rval = mCursor.getString(columIndexLocation);
			}
			return rval;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private View createViewFromResource(int position, View convertView, ViewGroup parent,
				int resource) {
			View view;
			TextView text;

			if (convertView == null) {
				view = getActivity().getLayoutInflater().inflate(resource, parent, false);
			} else {
				view = convertView;
			}

			try {
				// The layout's root view must itself be a TextView. Any other view type ends in an
				// IllegalStateException.
				text = (TextView) view;
			} catch (ClassCastException e) {
				Log.e("AreasAdapter", "You must supply a resource ID for a TextView");
				throw new IllegalStateException(
						"AreasAdapter requires the resource ID to be a TextView", e);
			}

			CharSequence item = getItem(position);
			text.setText(item);

			return view;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The closed spinner and its dropdown are bound the same way, and only the layout
			// resource differs.
			return createViewFromResource(position, convertView, parent, mResource);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return createViewFromResource(position, convertView, parent, mDropdownResource);
		}
		
		/**
		 * Finds the position of a display text. Null, the first entry's label and unknown values
		 * all give 0, the 'all' entry.
		 */
		public int getPosition(String value) {
			int rval = 0;
			if (value == null) return rval;
			if (value.equals(mFirstItem.toString())) return rval;
			
			final int count = getCount();
			if (count != 0) {
				for (int index = 0; index < count; index++) {
					// Scanning from 0 compares the label once more, which cannot match here
					// because that case has already returned.
					if (value.equals(getItem(index).toString())) {
						return index;
					}
				}
			}
			
			return rval;
		}
	}
	
	/**
	 * Displays each category's title column but filters by its name column, so the saved state and
	 * the loader hold a category by its internal name.
	 */
	private class CommercialCategoryAdapter extends CommercialAreasAdapter {
		
		private int columIndexTitle = -1;
		private int columIndexName = -1;

		public CommercialCategoryAdapter(CharSequence firstItem, int resource, int dropdownResource) {
			super(firstItem, resource, dropdownResource);
		}

		@Override
		public CharSequence getItem(int position) {
			CharSequence rval = null;
			if (position == 0) {
				rval = super.getItem(0);
			} else {
				mCursor.moveToPosition(position-1);
				// get column index and cache
				if (columIndexTitle == -1) { columIndexTitle = mCursor.getColumnIndex("title"); }
				// return requested data
				rval = mCursor.getString(columIndexTitle);
			}
			return rval;
		}
		
		/**
		 * Position 0, the 'all' entry, has no internal name and yields null, which the spinner
		 * listener stores as no category filter.
		 */
		public String getInternalName(int position) {
			String rval = null;
			if (position == 0) {
				rval = null;
			} else {
				mCursor.moveToPosition(position-1);
				// get column index and cache
				if (columIndexName == -1) { columIndexName = mCursor.getColumnIndex("name"); }
				// return requested data
				rval = mCursor.getString(columIndexName);
			}
			return rval;
		}
		
		@Override
		public int getPosition(String value) {
			// Starts at 1 to skip the label. The value must not be null, which onLoadFinished
			// ensures by checking before the call. No match gives 0.
			for (int index = 1; index < getCount(); index++) {
				if (value.equals(getInternalName(index))) {
					return index;
				}
			}
			return 0;
		}
	}
	
	/**
	 * Loads the list cursor for one commercial type with an optional search and optional filters,
	 * all read from the arguments once in the constructor.
	 */
	private static class CommercialLoader extends BetterAsyncTaskLoader<Cursor> {
		
		private static final String ARG_COMMERCIAL_TYPE = "argCommercialType";
		private static final String ARG_SEARCH_QUERY = "argSearchQuery";
		private static final String ARG_FILTER_PLACE = "argFilterPlace";
		private static final String ARG_FILTER_LOCATION = "argFilterLocation";
		private static final String ARG_FILTER_CATEGORY = "argFilterCategory";

		private final CommercialObject.CommercialType mCommercialType;
		private final String mSearchQuery;
		private final CommercialObject.Place mPlace;
		private final String mLocation;
		private final String mCategory;
		
		public CommercialLoader(Context context, Bundle args) {
			super(context);
			// Only the type argument is required. The others are optional and become null when
			// absent.
			if (args == null || !args.containsKey(ARG_COMMERCIAL_TYPE)) {
				throw new IllegalArgumentException("Bundle must contain commercial type argument!");
			}
			mCommercialType = CommercialObject.CommercialType.valueOf(args.getString(ARG_COMMERCIAL_TYPE));
			if (mCommercialType == null) {
				throw new IllegalArgumentException("Unknown Commercial Type: " + args.getString(ARG_COMMERCIAL_TYPE));
			}
			if (args.containsKey(ARG_SEARCH_QUERY)) {
				mSearchQuery = args.getString(ARG_SEARCH_QUERY);
			} else {
				mSearchQuery = null;
			}
			if (args.containsKey(ARG_FILTER_PLACE)) {
				// loadData and reloadFilter pass the place as the enum's name, and it is turned
				// back into the enum here.
				CommercialObject.Place place = CommercialObject.Place.valueOf(args.getString(ARG_FILTER_PLACE));
				if (place == null) {
					throw new IllegalArgumentException("Unknown Commercial Place: " + args.getString(ARG_FILTER_PLACE));
				} else {
					mPlace = place;
				}
			} else {
				mPlace = null;
			}
			if (args.containsKey(ARG_FILTER_LOCATION)) {
				mLocation = args.getString(ARG_FILTER_LOCATION);
			} else {
				mLocation = null;
			}
			if (args.containsKey(ARG_FILTER_CATEGORY)) {
				mCategory = args.getString(ARG_FILTER_CATEGORY);
			} else {
				mCategory = null;
			}
		}

		@Override
		public Cursor loadInBackground() {
			// The projection lists exactly the columns CommercialAdapter looks up by name.
			CommercialProvider provider = CommercialProviderImpl.getInstance(getContext());
			
			// Result should contain "id", "name", "location" and "locationDetail" of each commercial object
			return provider.getCommercialObjectByType(mCommercialType, 
					new String[] {
						"id",
						"name",
						"location",
						"locationDetail"
				}, 
					mSearchQuery,
					mPlace,
					mLocation,
					mCategory);
		}

		@Override
		protected void releaseResources(Cursor data) {
			// Closes a cursor handed over for release, and skips a null result.
			if (data != null) {
				data.close();
			}
		}
	}
	
	/**
	 * Loads the area rows for a type, and the area spinner reads their location column.
	 */
	private static class CommercialAreasLoader extends BetterAsyncTaskLoader<Cursor> {
		
		private static final String ARG_COMMERCIAL_TYPE = "argCommercialType";
		
		private final CommercialObject.CommercialType mCommercialType;
		
		public CommercialAreasLoader(Context context, Bundle args) {
			super(context);
			if (args == null || !args.containsKey(ARG_COMMERCIAL_TYPE)) {
				throw new IllegalArgumentException("Bundle must contain commercial type argument!");
			}
			mCommercialType = CommercialObject.CommercialType.valueOf(args.getString(ARG_COMMERCIAL_TYPE));
			if (mCommercialType == null) {
				throw new IllegalArgumentException("Unknown Commercial Type: " + args.getString(ARG_COMMERCIAL_TYPE));
			}
		}
		
		@Override
		public Cursor loadInBackground() {
			CommercialProvider provier = CommercialProviderImpl.getInstance(getContext());
			return provier.getCommercialAreasByType(mCommercialType);
		}

		@Override
		protected void releaseResources(Cursor data) {
			if (data != null) {
				data.close();
			}
		}
	}
	
	/**
	 * Loads the category rows for a type, and the category spinner reads their title and name
	 * columns.
	 */
	private static class CommercialCategoryLoader extends BetterAsyncTaskLoader<Cursor> {
		
		private static final String ARG_COMMERCIAL_TYPE = "argCommercialType";
		
		private final CommercialObject.CommercialType mCommercialType;
		
		public CommercialCategoryLoader(Context context, Bundle args) {
			super(context);
			if (args == null || !args.containsKey(ARG_COMMERCIAL_TYPE)) {
				throw new IllegalArgumentException("Bundle must contain commercial type argument!");
			}
			mCommercialType = CommercialObject.CommercialType.valueOf(args.getString(ARG_COMMERCIAL_TYPE));
			if (mCommercialType == null) {
				throw new IllegalArgumentException("Unknown Commercial Type: " + args.getString(ARG_COMMERCIAL_TYPE));
			}
		}
		
		@Override
		public Cursor loadInBackground() {
			CommercialProvider provier = CommercialProviderImpl.getInstance(getContext());
			return provier.getCommercialCategoriesByType(mCommercialType);
		}

		@Override
		protected void releaseResources(Cursor data) {
			if (data != null) {
				data.close();
			}
		}
	}
}
