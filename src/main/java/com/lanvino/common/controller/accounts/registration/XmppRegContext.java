/*
 * Binds a registration context to an SDK XmppAccount given by setSdkAccount. Without one,
 * enableSdk logs an error and returns false, so RegContext keeps its flag off and a later enable
 * tries again.
 */
package com.lanvino.common.controller.accounts.registration;

import com.counterpath.sdk.XmppAccount;
import com.lanvino.common.util.Log;

public class XmppRegContext extends RegContext {
	private static final String TAG = "XmppRegContext";
	private XmppAccount mSdkAccount;

	public XmppRegContext(RegManager regManager) {
		super(regManager);
	}

	public void setSdkAccount(XmppAccount sdkAccount) {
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
