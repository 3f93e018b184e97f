/*
 * Presents rows of a Cursor, obtained through a ContentResolver, as filterable data; subclasses
 * supply the full and filtered queries and turn a cursor position into a data object. The base
 * filter loop calls getFullResults or getFilteredResults on its worker thread, then passes the
 * resulting cursor to swapData or cleanUnused on the UI thread. Each cursor handed to those two
 * methods is either kept as the displayed data or closed. Reads and swaps share mLock from the
 * base class, and after clean() the provider reports itself destroyed and closes any cursor that
 * still arrives.
 */
package com.lanvino.common.uireusable.dataprovider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

public abstract class AbstractFilterableCursorDataProvider<DataType> extends AbstractFilterableDataProvider<DataType, Cursor> {

    /**
     * Application-scoped resolver passed to the subclass queries; clean() sets it to null.
     */
    @Nullable protected ContentResolver mContentResolver;

    @Nullable private Cursor mDisplayedData;
    private boolean mIsDestroyed;
    /**
     * Held weakly, so the provider does not keep the given context reachable; getContext returns
     * null once it has been collected.
     */
    private WeakReference<Context> mContextRef;

    public AbstractFilterableCursorDataProvider(Context context) {
        mContentResolver = context.getApplicationContext().getContentResolver();
        mContextRef = new WeakReference<Context>(context);
    }

    @Nullable
    protected final Context getContext() {
        return mContextRef == null ? null: mContextRef.get();
    }

    @Override
    public int getItemsCount() {
        synchronized (mLock) {
            // A missing or already closed cursor counts as empty, which is the state after
            // clean().
            if(mDisplayedData == null || mDisplayedData.isClosed()) {
                return 0;
            }
            return mDisplayedData.getCount();
        }
    }

    @Override
    public DataType getItemAt(int position) {
        synchronized (mLock) {
            return constructDataObject(mDisplayedData, position);
        }
    }

    @Override
    public boolean isDestroyed() {
        return mIsDestroyed;
    }

    @Override
    public void clean() {
        synchronized (mLock) {
            // Set under the lock before closing, so a swapData that runs afterwards closes its
            // cursor instead of storing it.
            mIsDestroyed = true;

            if(mDisplayedData != null && !mDisplayedData.isClosed()) {
                // close current data if any
                mDisplayedData.close();
            }
            mDisplayedData = null;
            mContentResolver = null;
        }
    }

    @Override
    protected void swapData(@Nullable Cursor data) {
        synchronized (mLock) {
            // Once destroyed, a late result is closed at once, because no later swap or clean
            // would ever close it.
            if(mIsDestroyed) {
                if(data != null) {
                    data.close();
                }
                return;
            }
            // The previous cursor is closed before replacement; the new one stays open until the
            // next swap or clean.
            if(mDisplayedData != null) {
                mDisplayedData.close();
            }
            mDisplayedData = data;
        }
    }

    @Override
    protected Cursor getFullResults() {
        return provideFullDataSet(mContentResolver);
    }

    @Override
    protected Cursor getFilteredResults(@NonNull String query) {
        return provideFilteredDataSet(mContentResolver, query);
    }

    @Override
    protected void cleanUnused(@Nullable Cursor data) {
        if(data != null) {
            data.close();
        }
    }

    @NonNull
    protected abstract DataType constructDataObject(@NonNull Cursor cursor, int position);

    @NonNull
    protected abstract Cursor provideFullDataSet(@NonNull ContentResolver contentResolver);

    @NonNull
    protected abstract Cursor provideFilteredDataSet(@NonNull ContentResolver contentResolver, @NonNull String query);
}
