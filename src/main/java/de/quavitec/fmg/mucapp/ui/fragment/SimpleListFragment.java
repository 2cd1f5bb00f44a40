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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.quavitec.fmg.mucapp.R;

/**
 * Shows a simple list of data and distinguishes, if the item 
 * is selectable or not.
 */
public abstract  class SimpleListFragment
							extends ListFragment
							implements
								AdapterView.OnItemClickListener,
								LoaderManager.LoaderCallbacks<Cursor>  {
	//--- Inner class, sub class and enumeration -----------------------------
	
	/**
	 * Interface to notify listening class after one item was clicked.
	 */
	public interface OnSimpleTypeSelectedListener
	{
		/**
		 * Method must be implemented by listener!
		 * 
		 * @param position count position selected
		 * @param name selected and clicked item name
		 */
		void onClickedSimpleType(int position, String name);
	}
	
	/**
	 * Cursor adapter to show a simple list. 
	 */
	private class SimpleListCursorAdapter extends BaseAdapter {
		
		// Cursor for database rows
		protected Cursor mCursor = null;
		
		// Index in cursor row for ID and title 
		protected int mColumIndexId = -1;
		protected int mColumIndexTitle = -1;
		
		// Column name of ID and title 
		private final String mColumNameId;
		private final String mColumNameTitle;
		
		/**
		 * Simple construtor to define name of columns which should be put
		 * into the cursor adapter
		 * 
		 * @param colName name of column with the ID
		 * @param colNameTitle name of column with text to show
		 */
		public SimpleListCursorAdapter(String colName, String colNameTitle) {
			mColumNameId = colName;
			mColumNameTitle = colNameTitle;
		}
		
		/**
		 * Set cursor to adaper with res data
		 * @param res cursor with the rows to show, may be null
		 */
		public void setData(Cursor res) {
			mCursor = res;
			notifyDataSetChanged();
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getCount() {
			return mCursor == null? 
					0 : 
					mCursor.getCount();
		}
		
		@Override
		public String getItem(int position) {
			mCursor.moveToPosition(position);
			if( mColumIndexId == -1 ) {
				mColumIndexId = mCursor.getColumnIndex(mColumNameId);
			}
			return mCursor.getString(mColumIndexId);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			mCursor.moveToPosition(position);
			if( mColumIndexTitle == -1 ) {
				mColumIndexTitle = mCursor.getColumnIndex(mColumNameTitle);
			}
			String value = mCursor.getString(mColumIndexTitle);
			
			if (convertView == null) {
				convertView = 
						getActivity().
								getLayoutInflater().
								inflate(R.layout.simple_list_item, null);
			}
			
			if( !TextUtils.isEmpty(value)) {
				((TextView)convertView).setText(value);
			}
			else{
				((TextView)convertView).setText(getResources().getString(R.string.emptyString));
			}

			return convertView;
		}
	}
	
	//--- Fields -------------------------------------------------------------
	
	// Internal variables
	private SimpleListCursorAdapter mListAdapter;
	private boolean mInitialDataIsAvailable = false;
	private int mInitialSelect = -1;
	
	// Listener to communicate with surrounding component
	private OnSimpleTypeSelectedListener mListener;
	
	//--- Methods ------------------------------------------------------------
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mListAdapter = new SimpleListCursorAdapter(
				getColumnNameId(), 
				getColumnNameTitle());
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Initial load from model
		loadData();
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, 
			ViewGroup container,
			Bundle savedInstanceState) {

		Context context = getActivity();
		
		// Root layout
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.MATCH_PARENT));

		// Image view
		int resource = getImageResource();
		if( resource != 0 ) {
			ImageView imageView = new ImageView(context);
			imageView.setAdjustViewBounds(true);
			imageView.setScaleType(ImageView.ScaleType.FIT_START);
			imageView.setImageResource(resource);
			root.addView(
					imageView,
					new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, 
							LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		
		// Super view creates list view
		View content = super.onCreateView(inflater, container, savedInstanceState);
		root.addView(content);

		return root;
	}
	
	/**
	 * Return id of resource string for empty list indication.
	 * @return resource ID
	 */
	protected int getEmptyTextResource() {
		return R.string.no_list_data;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Set list adapter
		setListAdapter(mListAdapter);
		int emptyText = getEmptyTextResource();
		if( emptyText != 0 ) {
			setEmptyText(getResources().getString(emptyText));
		}
		
		getListView().setOnItemClickListener(this);
	}
	
	/**
	 * Return name of column which is used as ID.
	 * @return name of column with the ID value
	 */
	protected abstract String getColumnNameId();
	
	/**
	 * Return name of column which value should be shown in list text.
	 * @return name of column with value to show in list item view
	 */
	protected abstract String getColumnNameTitle();
	
	/**
	 * Return image resource. Return zero if no image view should be added.
	 *
	 * @return resource ID of image view (optional)
	 */
	protected abstract int getImageResource(); 

	/**
	 * Allows to select one event in list visually.
	 * 
	 * @param selectable true if one event type should be visually selectable 
	 */
	public void setSelectable(boolean selectable) {
		getListView().setOnItemClickListener(this);
		if( selectable ) {
			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
		else {
			getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
		}
	}
	
	/**
	 * Selects one visual item and if possible notifies listener
	 * 
	 * @param position position in list of item
	 */
	public void setSelectedPosition(long position) {
		
		int intPosition = (int) position;
		
		if( mInitialDataIsAvailable ) {
			onSimpleItemClick(intPosition, true);
		}
		else {
			mInitialSelect = intPosition;
		}
	}
	
	/**
	 * Set listener to see if someone has selected new event.
	 *  
	 * @param listener to receive information from this class
	 */
	public void setOnSimpleTypeSelectedListener(
			OnSimpleTypeSelectedListener listener) {
		mListener = listener;
	}
	
	/**
	 * Method is called, if any item in list was clicked.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		onSimpleItemClick(position, false);		
	}

	private void onSimpleItemClick(int position, boolean doSelection) {
		
		if( mListener != null ) {
			
			// Only selected value which are defined...
			if( position >= 0 && position < mListAdapter.getCount() ) {
				
				// Because there could be also a selection with UI interaction
				if( doSelection ) {
					setSelection(position);
				}
				String value = mListAdapter.getItem(position);
				mListener.onClickedSimpleType(position, value );
			}
		}
	}
	
	/**
	 * Handle data from loader. 
	 * {@inheritDoc}
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		mListAdapter.setData(data);
		setListShown(true);

		if( !mInitialDataIsAvailable ) {
			mInitialDataIsAvailable = true;
			if( mInitialSelect != -1 ) {
				onSimpleItemClick(mInitialSelect, true);
			}
		}
	}
	
	/**
	 * Handle loader which has changed. 
	 * {@inheritDoc}
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Log.d(getTag(), "Loader reseted ID:" + loader.getId());
		if( mListAdapter != null )	 {
			mListAdapter.setData(null);
		}
	}
	
	protected abstract void onLoadData();
	
	protected abstract void onReloadData();
	
	private void loadData() {
		setListShown(false);
		onLoadData();
	}
	
	public void reloadData() {
		setListShown(false);
		onReloadData();
	}
}
