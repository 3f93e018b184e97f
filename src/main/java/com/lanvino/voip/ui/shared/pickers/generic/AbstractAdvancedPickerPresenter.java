/*
 * Adds a filterable data provider to the picker presenter. The provider is created on first
 * request and this presenter is attached to it as a listener. The provider's loading and loaded
 * callbacks are forwarded as DATA_LOADING and DATA_LOADED events, and a loading flag tracks them.
 * initialize() starts the first filtering pass, creating the provider if needed. refilter() does
 * nothing until a provider exists. onDestroy() cleans the provider and drops it, so a later
 * getDataProvider() builds a fresh one.
 */
package com.lanvino.voip.ui.shared.pickers.generic;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.uireusable.datatypes.IdentifiableChipEntry;
import com.lanvino.common.util.LogUtils;

public abstract class AbstractAdvancedPickerPresenter<DataType extends IdentifiableChipEntry> extends AbstractPickerPresenter<DataType>
        implements IFilterableDataProvider.DataProviderListener
{
    @Nullable
    protected IFilterableDataProvider<DataType> mDataProvider;

    private boolean mIsDataLoading;

    @NonNull
    @Override
    public IFilterableDataProvider<DataType> getDataProvider()
    {
        // The listener is attached only when the provider is created, so repeated calls never
        // register this presenter twice.
        if (mDataProvider == null)
        {
            mDataProvider = createDataProvider();
            mDataProvider.attachListener(this);
        }
        return mDataProvider;
    }

    @Override
    @MainThread
    public void onDestroy()
    {
        super.onDestroy();
        if (mDataProvider != null)
        {
            mDataProvider.clean();
            mDataProvider = null;
        }
    }

    @Override
    public void initialize()
    {
        getDataProvider().refilter();
    }

    @Override
    public void onDataLoaded(boolean empty)
    {
        LogUtils.debug(this, "onDataLoaded(): Data is empty: " + empty);
        // The event is fired before the flag is cleared, and onDataLoading sets it before firing.
        // If events are delivered synchronously, a listener reacting to either event sees
        // isDataLoading() return true.
        firePresenterEvent(PickerPresenterEvents.DATA_LOADED, empty);
        mIsDataLoading = false;
    }

    @Override
    public void onDataLoading()
    {
        LogUtils.debug(this, "onDataLoading()");
        mIsDataLoading = true;
        firePresenterEvent(PickerPresenterEvents.DATA_LOADING);
    }

    public void refilter()
    {
        // Unlike initialize(), this never creates the provider; it is a no-op before the first
        // getDataProvider() call or after onDestroy().
        if (mDataProvider != null)
        {
            mDataProvider.refilter();
        }
    }

    public boolean isDataLoading()
    {
        return mIsDataLoading;
    }


    protected abstract IFilterableDataProvider<DataType> createDataProvider();
}
