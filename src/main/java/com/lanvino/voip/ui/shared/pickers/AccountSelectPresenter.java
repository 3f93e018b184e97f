package com.lanvino.voip.ui.shared.pickers;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;

import java.util.List;

/** The accounts offered for selection, by the filter the caller names. */
public class AccountSelectPresenter extends AbstractPresenter {

    /** Registered accounts that can send SMS (as the conversation list counts them). */
    static final int FILTER_SMS = 3;

    @NonNull
    List<Account> getAccounts(int filter) {
        if (filter == FILTER_SMS) {
            return mControllers.accounts.getActiveAccountsWithEnabledSMS(EAccountType.Sip, EAccountType.SmsApi);
        }
        return mControllers.accounts.getAccounts(IAccountsFilter.ACTIVE);
    }
}
