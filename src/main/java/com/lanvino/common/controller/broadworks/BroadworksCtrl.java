/*
 * Answers whether the BroadWorksEnabled setting is on and which account carries the credentials.
 * Both are read from the settings and accounts controllers on every call, with nothing cached
 * here.
 */
package com.lanvino.common.controller.broadworks;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.broadworks.BroadWorksException;

import java.util.List;

/** Controller for BroadWorks: whether it is on, and which account carries its credentials. */
public class BroadworksCtrl extends RCtrlBase<IBroadworksCtrlObserver, IBroadworksCtrlActions> implements IBroadworksCtrlActions {

	public BroadworksCtrl(@NonNull Context context) {
		super(context);
	}

	@Override
	public boolean isBroadworksEnabled() {
		return getController().getSettingsCtrl().getEvents().getBool(ESetting.BroadWorksEnabled);
	}

	/** The primary account when it is a SIP account, else the first SIP account. */
	@Override
	public Account getBroadWorksAccount() throws BroadWorksException {
		IAccountsCtrlActions accounts = getController().getAccountsCtrl().getEvents();
		Account primary = accounts.getPrimaryAccount();
		// A primary account of another type is skipped rather than treated as an error; the search
		// then falls back to the SIP account list.
		if (primary != null && primary.getType() == EAccountType.Sip) {
			return primary;
		}
		List<Account> sipAccounts = accounts.getAccounts(EAccountType.Sip);
		// A null or empty list throws BroadWorksException, so a missing SIP account surfaces as an
		// exception rather than a null return.
		if (sipAccounts == null || sipAccounts.isEmpty()) {
			throw new BroadWorksException("No SIP account for BroadWorks");
		}
		return sipAccounts.get(0);
	}

	@Override
	public IBroadworksCtrlActions getEvents() {
		return this;
	}
}
