package com.android.dragdrop.listview;

import android.widget.BaseExpandableListAdapter;

/**
 * Expandable list adapter that also handles RemoveListener and DropListener events.
 */
public abstract class DragNDropAdapter extends BaseExpandableListAdapter implements RemoveListener, DropListener {

    @Override
    public abstract void onRemove(int[] which);
    @Override
    public abstract void onDrop(int[] source, int[] dest);

}
