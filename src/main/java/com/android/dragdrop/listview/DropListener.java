/*
 * Callback interface whose single method receives the source and destination int arrays of a drop.
 */
package com.android.dragdrop.listview;

/**
 * DropListener interface
 */
public interface DropListener {
    public abstract void onDrop(int[] source, int[] destination);
}
