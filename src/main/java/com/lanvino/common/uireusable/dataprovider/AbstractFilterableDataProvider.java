/*
 * Turns android.widget.Filter into a data provider that loads a full or query-narrowed data set
 * off the UI thread and publishes it back. filterData marks loading, notifies the listener and
 * calls Filter.filter. performFiltering, on the filter's worker thread, records the query and asks
 * the subclass for results. publishResults, on the UI thread, either releases results from a stale
 * query or swaps them in, stores the applied query, clears the loading flag and reports
 * onDataLoaded. Subclasses decide how results are fetched, stored and released; mLock guards their
 * displayed data and mListenerLock guards the listener.
 */
package com.lanvino.common.uireusable.dataprovider;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.widget.Filter;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.util.Log;

public abstract class AbstractFilterableDataProvider<DataType, BackingType> extends Filter implements IFilterableDataProvider<DataType> {

    private static final String TAG = "AbstractFilterableDataProvider";

    protected final Object mLock = new Object();
    /**
     * Attach, detach and each callback hold this lock, so once detachListener returns no later
     * callback reaches the old listener.
     */
    protected final Object mListenerLock = new Object();

    protected DataProviderListener mDataProviderListener;
    protected boolean mDataLoading;

    /**
     * Last applied query in sanitized form; getSearchQuery returns it and refilter reuses it.
     */
    private String mSearchQuery = "";
    /**
     * Raw text of the most recent performFiltering; publishResults compares against it to spot
     * stale results.
     */
    private String mInternalSearchQuery = "";
    /**
     * Query text actually passed to getFilteredResults, promoted to mSearchQuery when its results
     * are published.
     */
    private String mSanitizedSearchQuery = "";

    @Override
    public void initialize() {
        // An empty query makes performFiltering load the full data set.
        filterData("");
    }

    @Override
    public boolean isEmpty() {
        return getItemsCount() == 0;
    }

    @Override
    public boolean isDataLoading() {
        return mDataLoading;
    }

    @Override
    public void attachListener(@NonNull DataProviderListener listener) {
        synchronized (mListenerLock) {
            mDataProviderListener = listener;
        }
    }

    @Override
    public void detachListener() {
        synchronized (mListenerLock) {
            mDataProviderListener = null;
        }
    }

    @Override
    @UiThread
    public void filterData(@NonNull CharSequence query) {
        checkForListener();

        // Set before the filter starts and cleared only when publishResults accepts results for
        // the current query.
        mDataLoading = true;
        synchronized (mListenerLock) {
            if (mDataProviderListener != null) {
                mDataProviderListener.onDataLoading();
            }
        }
        filter(query);
    }

    @Override
    public void refilter() {
        // Re-runs the last applied query, which is already sanitized and passes through
        // performQuerySanitization again.
        filterData(getSearchQuery());
    }

    public void dumpInfo(@NonNull String tag) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Object instance: ").append(this.toString());
        stringBuilder.append("\n");

        stringBuilder.append("Items inside: ");
        int itemCount = getItemsCount();
        // Logs the instance, then one line per item using its string form, or "None" when empty.
        if(itemCount == 0) {
            stringBuilder.append("None");
        } else {
            for(int i = 0; i < itemCount; i++) {
                DataType data = getItemAt(i);
                stringBuilder.append("\n").append(data);
            }
        }
        Log.d(tag, stringBuilder.toString());
    }

    /************* THIS SCOPE IS ON WORKER THREAD ONLY - START ****************/
    @Override
    @WorkerThread
    protected FilterResults performFiltering(@NonNull CharSequence query) {
        FilterResults results = new FilterResults();
        BackingType tmpResults;

        // TextUtils.isEmpty treats null and "" alike, so both load the full set.
        if (!TextUtils.isEmpty(query)) {
            // Written on the worker thread and read later in publishResults on the UI thread.
            mInternalSearchQuery = query.toString();
            mSanitizedSearchQuery = performQuerySanitization(mInternalSearchQuery);
            tmpResults = getFilteredResults(mSanitizedSearchQuery);
        } else {
            mInternalSearchQuery = "";
            mSanitizedSearchQuery = "";
            tmpResults = getFullResults();
        }

        results.values = tmpResults;
        return results;
    }
    /************* THIS SCOPE IS ON WORKER THREAD ONLY - END ****************/

    /************* THIS SCOPE IS ON UI THREAD ONLY - START ****************/
    @SuppressWarnings("unchecked")
    @Override
    @UiThread
    protected void publishResults(CharSequence query, FilterResults results) {
        // If a newer request already overwrote mInternalSearchQuery, this result is outdated and
        // is released instead of shown; for example, after typing "a" then "ab", results for "a"
        // that arrive once mInternalSearchQuery is "ab" go to cleanUnused.
        if(!TextUtils.equals(query, mInternalSearchQuery)) {
            // if the results returned are on another filter operation, then just clean local resources
            cleanUnused((BackingType)results.values);
        } else {
            // hit refresh
            swapData((BackingType) results.values);
            // Stores the sanitized text, not the raw query the user typed.
            mSearchQuery = mSanitizedSearchQuery;
            mDataLoading = false;

            synchronized (mListenerLock) {
                if (mDataProviderListener != null) {
                    mDataProviderListener.onDataLoaded(isEmpty());
                }
            }
        }
    }

    @Override
    @NonNull
    public String getSearchQuery() {
        return mSearchQuery;
    }
    /************* THIS SCOPE IS ON UI THREAD ONLY - END ****************/

    private void checkForListener() {
        // The missing-listener warning is logged only in debug mode; filtering proceeds either
        // way.
        if(ClientConfig.get().isDebugMode()) {
            if (mDataProviderListener == null) {
                Log.w(TAG, "Please attach a listener before querying data on the Data Provider.");
            }
        }
    }

    /**
     * Method on which the caller can perform some filtering of the query string
     */
    protected String performQuerySanitization(@NonNull String query) {
        // Default keeps the query unchanged; subclasses may override to normalize it.
        return query;
    }

    protected abstract void swapData(@Nullable BackingType data);

    protected abstract BackingType getFullResults();

    protected abstract BackingType getFilteredResults(@NonNull String query);

    protected abstract void cleanUnused(@Nullable BackingType data);
}
