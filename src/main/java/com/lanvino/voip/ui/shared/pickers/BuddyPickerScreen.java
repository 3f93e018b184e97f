package com.lanvino.voip.ui.shared.pickers;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter;
import com.lanvino.common.uireusable.adapters.GenericPersonAdapter;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.util.LoaderFactory;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.shared.pickers.generic.AbstractPickerScreen;

import java.util.ArrayList;

/**
 * Picks buddies. PRESENT_BUDDIES (a conversation's participants) limits the list to buddies that
 * can join them, BUDDY_TYPE to one kind of buddy; the callers' arguments come back with the chosen
 * buddy keys under CHOSEN_BUDDIES.
 */
@Layout (R.layout.picker_screen)
@Menu (R.menu.picker_screen_menu)
public class BuddyPickerScreen extends AbstractPickerScreen<BuddyPickerPresenter, Buddy>
{
    public static final String CHOSEN_BUDDIES = "chosen";
    public static final String PRESENT_BUDDIES = "present";
    public static final String BUDDY_TYPE = "BUDDY_TYPE";

    @MainThread
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
        {
            ArrayList<String> present = savedInstanceState.getStringArrayList(PRESENT_BUDDIES);
            if (present != null && !present.isEmpty())
            {
                getPresenter().setAlreadyPresent(present);
            }
            Object type = savedInstanceState.getSerializable(BUDDY_TYPE);
            if (type instanceof Buddy.EBuddyType)
            {
                getPresenter().setBuddyType((Buddy.EBuddyType) type);
            }
        }
    }

    @Override
    @SuppressWarnings ("unchecked")
    protected void onDataProcessed(@Nullable Object processedData)
    {
        if (processedData != null && shouldPublishResult())
        {
            mBundle.putStringArrayList(CHOSEN_BUDDIES, (ArrayList<String>) processedData);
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
    protected AbstractMultiSelectRecyclerAdapter<Buddy, ?> createAdapter()
    {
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
        return R.string.tNoBuddies;
    }
}
