/*
 * Lists the nicknames of the accounts the presenter returns for the requested filter, keeping the
 * account list so a tapped position maps back to its account. The launch arguments are both input
 * and result: ACCOUNT_ID is added to that same bundle and the whole bundle is published, so the
 * caller gets its own arguments back. Inside a dialog a tap also closes the dialog.
 */
package com.lanvino.voip.ui.shared.pickers;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the accounts that pass ACCOUNT_FILTER under SCREEN_TITLE; a tap returns the account's id
 * as ACCOUNT_ID, with the caller's arguments.
 */
@Layout (R.layout.account_select_screen)
public class AccountSelectScreen extends AbstractScreen<AccountSelectPresenter>
{
    public static final String ACCOUNT_FILTER = "ACCOUNT_FILTER";
    public static final String SCREEN_TITLE = "SCREEN_TITLE";
    public static final String ACCOUNT_ID = "ACCOUNT_ID";

    @Inject (R.id.account_select_list) private ListView mList;

    private Bundle mBundle;
    private String mTitle;

    @MainThread
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without arguments an empty bundle is used, giving filter -1 and the default title.
        mBundle = savedInstanceState == null ? new Bundle() : savedInstanceState;
        mTitle = mBundle.getString(SCREEN_TITLE);
        // Any filter other than the presenter's FILTER_SMS (3), including the default -1, returns
        // all active accounts.
        final List<Account> accounts = getPresenter().getAccounts(mBundle.getInt(ACCOUNT_FILTER, -1));
        List<String> names = new ArrayList<>();
        for (Account account : accounts)
        {
            // Names are added in account order, so row i shows accounts.get(i); the click handler
            // relies on that.
            names.add(account.getStr(EAccountSetting.Nickname));
        }
        mList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
        mList.setOnItemClickListener((parent, view, position, id) -> {
            // The result is only published when one is wanted, but the dialog is dismissed either
            // way.
            if (shouldPublishResult())
            {
                mBundle.putInt(ACCOUNT_ID, accounts.get(position).getId());
                publishResult(mBundle);
            }
            if (isInsideDialog())
            {
                dismissScreenHolderDialog();
            }
        });
    }

    @Override
    public void onPresenterEvent(@NonNull IPresenterEvent event)
    {
    }

    @NonNull
    @Override
    public Class<? extends AccountSelectPresenter> getPresenterClass()
    {
        return AccountSelectPresenter.class;
    }

    @Override
    public String getTitle()
    {
        // A missing SCREEN_TITLE argument falls back to the generic select-account title.
        return mTitle == null ? getString(R.string.tSelectAccount) : mTitle;
    }
}
