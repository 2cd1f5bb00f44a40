package de.quavitec.fmg.mucapp.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.foound.widget.AmazingListView;

/**
 * ListFragment that hosts an AmazingListView (a list with section headers and a pinned
 * header) instead of a plain ListView.
 */
public class AmazingListFragment extends ListFragment {

    /**
     * Creates the ListFragment's standard view and replaces its list with an AmazingListView,
     * whose pinned header is made by {@link #onCreateSectionHeader(LayoutInflater, ViewGroup)}.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = super.onCreateView(inflater, container, savedInstanceState);

        // find the standard list and its place in the parent
        final ListView lv = (ListView) layout.findViewById(android.R.id.list);
        final ViewGroup parent = (ViewGroup) lv.getParent();
        final int lvIndex = parent.indexOfChild(lv);
        parent.removeViewAt(lvIndex);

        // put the AmazingListView in its place
        final AmazingListView amazingListView = new AmazingListView(getActivity());
        amazingListView.setId(lv.getId());
        amazingListView.setPinnedHeaderView(onCreateSectionHeader(inflater, amazingListView));
        parent.addView(amazingListView, lvIndex, lv.getLayoutParams());

        return layout;
    }

    /**
     * Creates the view of the pinned section header. Without one (the default) no header is
     * pinned.
     *
     * @param inflater    reference to layout inflater
     * @param amazingView the list the header belongs to
     * @return the pinned header view or null
     */
    public View onCreateSectionHeader(LayoutInflater inflater, ViewGroup amazingView) {
        return null;
    }

    /**
     * Get the list view widget.
     *
     * @return the AmazingListView of this fragment
     */
    public AmazingListView getAmazingListView() {
        return (AmazingListView) getListView();
    }
}
