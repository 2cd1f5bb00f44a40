/*
 * Replacement for the AmazingListView library's AmazingAdapter (no registry serves it here):
 * an adapter with day/section headers inside its rows, the pinned header's state and content,
 * and the scroll hooks that ask for the next page at the end of the list.
 */
package com.foound.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

public abstract class AmazingAdapter extends BaseAdapter implements SectionIndexer, AbsListView.OnScrollListener {

    /** No pinned header to show. */
    public static final int PINNED_HEADER_GONE = 0;
    /** The pinned header stands at the top. */
    public static final int PINNED_HEADER_VISIBLE = 1;
    /** The next section's header pushes the pinned header up. */
    public static final int PINNED_HEADER_PUSHED_UP = 2;

    /** Whether the list holds one header view before the adapter's rows. */
    private final boolean mListHeader;
    private int mPage = 1;

    public AmazingAdapter() {
        this(false);
    }

    /**
     * @param listHeader true when the list shows one header view above the rows, so that list
     *                   positions are one ahead of the adapter's
     */
    public AmazingAdapter(boolean listHeader) {
        mListHeader = listHeader;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = getAmazingView(position, convertView, parent);
        int section = getSectionForPosition(position);
        bindSectionHeader(view, position, section >= 0 && getPositionForSection(section) == position);
        return view;
    }

    /** State of the pinned header for the first visible position of the list. */
    public int getPinnedHeaderState(int listPosition) {
        int position = mListHeader ? listPosition - 1 : listPosition;
        if (position < 0 || getCount() == 0 || getSectionForPosition(position) < 0) {
            return PINNED_HEADER_GONE;
        }
        int next = position + 1;
        if (next < getCount() && getSectionForPosition(next) != getSectionForPosition(position)) {
            return PINNED_HEADER_PUSHED_UP;
        }
        return PINNED_HEADER_VISIBLE;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (view instanceof AmazingListView) {
            ((AmazingListView) view).configureHeaderView(firstVisibleItem);
        }
        if (visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && getCount() > 0) {
            onNextPageRequested(mPage + 1);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /** The row for the position; its section header part is bound afterwards. */
    public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

    /** Asks for the given page when the list was scrolled to its end. */
    protected abstract void onNextPageRequested(int page);

    /** Shows or hides the section header part of a row. */
    protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

    /** Fills the pinned header for the list position shown at the top. */
    public abstract void configurePinnedHeader(View header, int position, int alpha);
}
