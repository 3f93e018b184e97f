package com.lanvino.common.controller.accounts_v2.core;

import android.content.Context;

/** Why an account action or registration failed. */
public interface IAccountError {
	enum EAccountErrorSource {
		ActionUpdate,
		ActionEnable,
		ActionDisable
	}

	String getMessage(Context context, AccountData accountData);
}
