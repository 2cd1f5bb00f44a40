/*
 * Callbacks for a dragged item view: its start, each position update over an expandable list, and
 * its stop.
 */
package com.android.dragdrop.listview;

import android.view.View;
import android.widget.ExpandableListView;

/**
 * DragListener interface.
 */
public interface DragListener {
    void onDrag(int x, int y, ExpandableListView listView);
    void onStartDrag(View itemView);
    void onStopDrag(View itemView);

}
