package de.quavitec.fmg.mucapp.ui.util;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * An {@link AsyncTaskLoader} that keeps its last result, delivers it again when the loader is started, loads when it
 * has no result yet or its content changed, and releases results that are replaced, canceled or reset.
 *
 * @param <T> the type of the loaded data
 */
public abstract class BetterAsyncTaskLoader<T> extends AsyncTaskLoader<T> {

    private T mData;

    public BetterAsyncTaskLoader(Context context) {
        super(context);
    }

    /**
     * Releases the resources of a result that is no longer used (e.g. closes a cursor).
     *
     * @param data the result to release
     */
    protected abstract void releaseResources(T data);

    @Override
    public void deliverResult(T data) {
        if (isReset()) {
            if (data != null) {
                releaseResources(data);
            }
            return;
        }

        T oldData = mData;
        mData = data;

        if (isStarted()) {
            super.deliverResult(data);
        }

        if (oldData != null && oldData != data) {
            releaseResources(oldData);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        }

        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(T data) {
        super.onCanceled(data);

        if (data != null) {
            releaseResources(data);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();

        onStopLoading();

        if (mData != null) {
            releaseResources(mData);
            mData = null;
        }
    }
}
