package com.lanvino.voip.ui.shared.pickers;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter;
import com.lanvino.common.uireusable.adapters.GenericPersonAdapter;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.util.LoaderFactory;
import com.lanvino.common.util.t9.ContactDataItem;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.shared.pickers.generic.AbstractPickerScreen;

import java.util.ArrayList;

/**
 * Picks device contacts. The callers' arguments come back with the chosen contact ids under
 * SELECTED_CONTACT_IDS ("max" 1 makes a tap submit).
 */
@Layout (R.layout.picker_screen)
@Menu (R.menu.picker_screen_menu)
public class ContactPickerScreen extends AbstractPickerScreen<ContactPickerPresenter, ContactDataItem>
{
    public static final String SELECTED_CONTACT_IDS = "contacts_ids";

    @Override
    @SuppressWarnings ("unchecked")
    protected void onDataProcessed(@Nullable Object processedData)
    {
        if (processedData != null && shouldPublishResult())
        {
            mBundle.putStringArrayList(SELECTED_CONTACT_IDS, (ArrayList<String>) processedData);
            publishResult(mBundle);
        }

        if (isInsideDialog())
        {
            dismissScreenHolderDialog();
        }
    }

    @Override
    protected int getMaximumNumberOfSelections(@Nullable Bundle arguments)
    {
        return arguments == null ? STANDARD_LIMIT : arguments.getInt(MAX_NUMBER_OF_CHOICES, STANDARD_LIMIT);
    }

    @Override
    @SuppressWarnings ({"unchecked", "rawtypes"})
    protected AbstractMultiSelectRecyclerAdapter<ContactDataItem, ?> createAdapter()
    {
        return (AbstractMultiSelectRecyclerAdapter) new GenericPersonAdapter(mRecyclerView,
                (ISimpleDataProvider) getPresenter().getDataProvider(), LoaderFactory.createContactImageLoader(getActivity()));
    }

    @NonNull
    @Override
    public Class<? extends ContactPickerPresenter> getPresenterClass()
    {
        return ContactPickerPresenter.class;
    }

    @Override
    public String getTitle()
    {
        return getString(R.string.tSelectContact);
    }

    @Override
    protected int getNoDataString()
    {
        return R.string.tContactsEmpty;
    }
}
