package com.lanvino.common.controller.accounts.smsapi;

public interface IAccountsSmsApiObserver {
	/** An SMS API account was enabled, disabled or registered. */
	void onAccountConnection();
}
