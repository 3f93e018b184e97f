/*
 * Binds the person picker to device contacts. It names the presenter class the framework creates
 * and builds the row adapter over that presenter's data provider with a contact-photo loader. It
 * also gives the title, the empty-list text and the key under which PersonPickerScreen stores the
 * chosen ids.
 */
package com.lanvino.voip.ui.shared.pickers;

import android.support.annotation.NonNull;

import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter;
import com.lanvino.common.uireusable.adapters.GenericPersonAdapter;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.util.LoaderFactory;
import com.lanvino.common.util.t9.ContactDataItem;
import com.lanvino.voip.R;

/**
 * Picks device contacts. The callers' arguments come back with the chosen contact ids under
 * SELECTED_CONTACT_IDS ("max" 1 makes a tap submit).
 */
public class ContactPickerScreen extends PersonPickerScreen<ContactPickerPresenter, ContactDataItem>
{
    /**
     * A caller reads the ArrayList<String> of chosen contact ids from the returned bundle under
     * this string.
     */
    public static final String SELECTED_CONTACT_IDS = "contacts_ids";

    @Override
    protected String getResultKey()
    {
        return SELECTED_CONTACT_IDS;
    }

    @Override
    @SuppressWarnings ({"unchecked", "rawtypes"})
    protected AbstractMultiSelectRecyclerAdapter<ContactDataItem, ?> createAdapter()
    {
        // The raw casts bridge GenericPersonAdapter's own generic types to the multi-select
        // adapter type this method must return. getPresenter() has to return the presenter by this
        // point, since the adapter is built over that presenter's data provider.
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
