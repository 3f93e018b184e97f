/*
 * Binds a registration context to an SDK SipAccount given by setSdkAccount. Without one, enableSdk
 * logs an error and returns false, so RegContext keeps its flag off and a later enable tries
 * again.
 */
package com.lanvino.common.controller.accounts.registration;

import com.counterpath.sdk.SipAccount;
import com.lanvino.common.util.Log;

public class SipRegContext extends RegContext {
	private static final String TAG = "SipRegContext";
	private SipAccount mSdkAccount;

	public SipRegContext(RegManager regManager) {
		super(regManager);
	}

	public void setSdkAccount(SipAccount sdkAccount) {
		mSdkAccount = sdkAccount;
	}

	@Override
	boolean enableSdk() {
		if (mSdkAccount == null) {
			Log.e(TAG, "enableSdk - no SDK account");
			return false;
		}
		mSdkAccount.enable();
		return true;
	}

	@Override
	void disableSdk() {
		if (mSdkAccount != null) {
			mSdkAccount.disable();
		}
	}
}
