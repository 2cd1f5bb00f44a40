/*
 * Callback interface whose single method receives one int array when a removal is reported.
 */
package com.android.dragdrop.listview;

public interface RemoveListener {
    public abstract void onRemove(int[] which);
}
