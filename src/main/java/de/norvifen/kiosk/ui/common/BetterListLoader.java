/*
 * Loads a list on a background task and caches the latest result. When loading starts it
 * redelivers that result, and it reloads only when nothing is cached or the content changed
 * meanwhile. Each list goes to releaseResources when it is replaced, cancelled, arrives after a
 * reset or is dropped on reset.
 */
package de.norvifen.kiosk.ui.common;

import android.content.AsyncTaskLoader;
import android.content.Context;

import java.util.List;

public abstract class BetterListLoader<T> extends AsyncTaskLoader<List<T>> {

    private List<T> mData;
    /**
     * When notified it calls onContentChanged: a started loader reloads, and a stopped one keeps
     * the change for the next onStartLoading.
     */
    protected final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();

    public BetterListLoader(final Context context) {
        super(context);
    }

    @Override
    public void deliverResult(List<T> data) {
        if (isReset()) {
            releaseResources(data);
            return;
        }

        List<T> oldData = mData;
        mData = data;

        if (isStarted()) super.deliverResult(data);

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
    protected void onReset() {
        onStopLoading();
        if (mData != null) {
            releaseResources(mData);
            mData = null;
        }
    }

    @Override
    public void onCanceled(List<T> data) {
        super.onCanceled(data);
        releaseResources(data);
    }

    protected abstract void releaseResources(List<T> data);
}
