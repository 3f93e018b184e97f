package com.lanvino.common.controller.accounts.registration;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.util.statecharts.Metadata;

/** Run-time data of a registration statechart: the account and its SDK account. */
public abstract class RegContext extends Metadata {
	private final RegManager mRegManager;
	private Account mAccount;
	private boolean mSdkEnabled;

	RegContext(RegManager regManager) {
		mRegManager = regManager;
	}

	public RegManager getRegManager() {
		return mRegManager;
	}

	public void setAccount(Account account) {
		mAccount = account;
	}

	public Account getAccount() {
		return mAccount;
	}

	/** Enables the SDK account once; further calls while enabled do nothing. */
	public void enableSdkAccount() {
		if (!mSdkEnabled) {
			mSdkEnabled = enableSdk();
		}
	}

	/** Disables the SDK account if this context enabled it. */
	public void disableSdkAccount() {
		if (mSdkEnabled) {
			disableSdk();
			mSdkEnabled = false;
		}
	}

	/** @return false when there is no SDK account to enable */
	abstract boolean enableSdk();

	abstract void disableSdk();
}
