/*
 * Configures BuddyPickerPresenter from the launch arguments, then leaves the list, the selection
 * and the returning of the result to PersonPickerScreen. The adapter draws buddies from the
 * presenter's own data provider, so the rows and the filtering share one source, and loads their
 * pictures with the contact image loader.
 */
package com.lanvino.voip.ui.shared.pickers;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter;
import com.lanvino.common.uireusable.adapters.GenericPersonAdapter;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.util.LoaderFactory;
import com.lanvino.voip.R;

import java.util.ArrayList;

/**
 * Picks buddies. PRESENT_BUDDIES (a conversation's participants) limits the list to buddies that
 * can join them, BUDDY_TYPE to one kind of buddy; the callers' arguments come back with the chosen
 * buddy keys under CHOSEN_BUDDIES.
 */
public class BuddyPickerScreen extends PersonPickerScreen<BuddyPickerPresenter, Buddy>
{
    public static final String CHOSEN_BUDDIES = "chosen";
    public static final String PRESENT_BUDDIES = "present";
    public static final String BUDDY_TYPE = "BUDDY_TYPE";

    @MainThread
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without arguments nothing is narrowed and every buddy is offered.
        if (savedInstanceState != null)
        {
            ArrayList<String> present = savedInstanceState.getStringArrayList(PRESENT_BUDDIES);
            // An empty participant list counts as none, so it narrows nothing.
            if (present != null && !present.isEmpty())
            {
                getPresenter().setAlreadyPresent(present);
            }
            Object type = savedInstanceState.getSerializable(BUDDY_TYPE);
            // The instanceof check also skips a missing value, since null is never an instance,
            // and a value of any other type.
            if (type instanceof Buddy.EBuddyType)
            {
                getPresenter().setBuddyType((Buddy.EBuddyType) type);
            }
        }
    }

    @Override
    protected String getResultKey()
    {
        // The key under which the chosen buddy keys are returned.
        return CHOSEN_BUDDIES;
    }

    @Override
    @SuppressWarnings ({"unchecked", "rawtypes"})
    protected AbstractMultiSelectRecyclerAdapter<Buddy, ?> createAdapter()
    {
        // The raw casts let GenericPersonAdapter's own generic types serve as the Buddy adapter
        // this picker needs; the provider passed in is the presenter's BuddyPickerProvider.
        return (AbstractMultiSelectRecyclerAdapter) new GenericPersonAdapter(mRecyclerView,
                (ISimpleDataProvider) getPresenter().getDataProvider(), LoaderFactory.createContactImageLoader(getActivity()));
    }

    @NonNull
    @Override
    public Class<? extends BuddyPickerPresenter> getPresenterClass()
    {
        return BuddyPickerPresenter.class;
    }

    @Override
    public String getTitle()
    {
        return getString(R.string.tSelectBuddies);
    }

    @Override
    protected int getNoDataString()
    {
        // Text shown when the filtered list is empty.
        return R.string.tNoBuddies;
    }
}
