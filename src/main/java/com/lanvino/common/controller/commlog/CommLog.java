package com.lanvino.common.controller.commlog;

import android.text.TextUtils;

/**
 * The call-log record generateCallLog builds for an account and a number.
 */
public class CommLog implements ICommLog {

	private final String mAccountNickname;
	private final String mNumber;

	public CommLog(String accountNickname, String number) {
		mAccountNickname = accountNickname;
		mNumber = number;
	}

	public String getAccountNickname() { return mAccountNickname; }

	public String getNumber() { return mNumber; }

	/** A record needs an account and a number. */
	@Override
	public boolean validateCallLog() {
		return !TextUtils.isEmpty(mAccountNickname) && !TextUtils.isEmpty(mNumber);
	}
}
