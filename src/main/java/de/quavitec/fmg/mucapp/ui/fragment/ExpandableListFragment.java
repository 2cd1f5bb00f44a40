package de.quavitec.fmg.mucapp.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.dragdrop.listview.DragNDropAdapter;
import com.android.dragdrop.listview.DragNDropListView;

/**
 * ListFragment that hosts a DragNDropListView instead of a plain ListView.
 */
public abstract class ExpandableListFragment extends ListFragment {

	private DragNDropAdapter mAdapter;
	private DragNDropListView mListView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = super.onCreateView(inflater, container, savedInstanceState);

		// find and reference the listView
		final ListView lv = (ListView) layout.findViewById(android.R.id.list);
		
		// reference the parent view
		final ViewGroup parent = (ViewGroup) lv.getParent();
		
		// use lv to get the index of the lv in parent
		final int lvIndex = parent.indexOfChild(lv);
		
		// remove lv from layout
		parent.removeViewAt(lvIndex);
		
		// replace lv in layout with DragNDropListView
		final DragNDropListView eLv = new DragNDropListView(getActivity(), null);
		eLv.setId(lv.getId());
		mListView = eLv;
		// add expandedListView to parent
		parent.addView(eLv, lvIndex, lv.getLayoutParams());

		return layout;
	}

	/**
	 * Provide the adapter for the list view.
	 */
	public void setListAdapter(DragNDropAdapter adapter) {
		boolean hadAdapter = mAdapter != null;
		mAdapter = adapter;
		if (mListView != null) {
			mListView.setAdapter(adapter);
			if (!hadAdapter) {
				// The list was hidden, and previously didn't have an
				// adapter. It is now time to show it.
				if (getView().getWindowToken() != null) {
					setListShown(true);
				} else {
					setListShownNoAnimation(true);
				}
			}
		}
	}

	/**
	 * Get the list view widget.
	 * 
	 * @return the DragNDropListView.
	 * @throws IllegalStateException if the list view is not a DragNDropListView.
	 */
	public DragNDropListView getExpandableListView() {
		ListView lv = getListView();
		if (lv instanceof DragNDropListView) {
			return (DragNDropListView) lv;
		}
		throw new IllegalStateException("ListView is not a expandable list view!");
	}
	
}
