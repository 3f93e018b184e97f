/*
 * Keeps the displayed items in its own list, copied from each published result, while the subclass
 * supplies the full list and a way to narrow it by query. Every filtered fetch starts again from a
 * freshly provided full set. Reads and swaps hold mLock.
 */
package com.lanvino.common.uireusable.dataprovider;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractFilterableListDataProvider<DataType> extends AbstractFilterableDataProvider<DataType, List<DataType>> {

    /**
     * Final and only refilled in place, so published lists are copied in; swapData(null) leaves it
     * empty.
     */
    private final List<DataType> mDisplayedData = new ArrayList<>();

    @Override
    public int getItemsCount() {
        synchronized (mLock) {
            return mDisplayedData.size();
        }
    }

    @Override
    public DataType getItemAt(int position) {
        synchronized (mLock) {
            return mDisplayedData.get(position);
        }
    }

    @Override
    public void clean() {
        synchronized (mLock) {
            mDisplayedData.clear();
        }
    }

    @Override
    protected void swapData(@Nullable List<DataType> data) {
        synchronized (mLock) {
            mDisplayedData.clear();
            if(data != null) {
                mDisplayedData.addAll(data);
            }
        }
    }

    @Override
    protected List<DataType> getFullResults() {
        return provideFullDataSet();
    }

    @Override
    protected List<DataType> getFilteredResults(@NonNull String query) {
        // Filtering always starts from a new full data set, not from the items currently
        // displayed.
        List<DataType> mNewList = provideFullDataSet();
        return provideFilteredDataSet(mNewList, query);
    }

    @Override
    protected void cleanUnused(@Nullable List<DataType> data) {
        if(data != null) {
            // A discarded result list is emptied in place.
            data.clear();
        }
    }

    /**
     * clean() only empties the list, and this provider never reports itself destroyed.
     */
    @Override
    public boolean isDestroyed() {
        // never
        return false;
    }

    @NonNull
    protected abstract List<DataType> provideFullDataSet();

    @NonNull
    protected abstract List<DataType> provideFilteredDataSet(@NonNull List<DataType> originalDataSet, @NonNull String query);
}
