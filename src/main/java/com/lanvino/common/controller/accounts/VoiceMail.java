/*
 * Plain holder of one account's message-waiting data, filled through setters and read through
 * getters. No method checks or derives a value, so counts and text stay as given, zero or negative
 * included.
 */
package com.lanvino.common.controller.accounts;

/** Message-waiting state of one account: counts, or only a waiting text ("Yes"/"No") when the server gives no counts. */
public class VoiceMail {
	private int _accountID;
	private String _accountNickname;
	/**
	 * Public, so code can write the new count directly as well as through setNewMessageCount.
	 */
	public int _newMessageCount;
	private int _savedMessageCount;
	private String _mwiWaitingMsg;
	private boolean _isNumericValue;

	public void setAccountID(int accountID) {
		_accountID = accountID;
	}

	public String getAccountNickname() {
		return _accountNickname;
	}

	public void setAccountNickname(String accountNickname) {
		_accountNickname = accountNickname;
	}

	public int getNewMessageCount() {
		return _newMessageCount;
	}

	public void setNewMessageCount(int count) {
		_newMessageCount = count;
	}

	public int getSavedMessageCount() {
		return _savedMessageCount;
	}

	public void setSavedMessageCount(int count) {
		_savedMessageCount = count;
	}

	public String getMwiWaitingMsg() {
		return _mwiWaitingMsg;
	}

	public void setMwiWaitingMsg(String msg) {
		_mwiWaitingMsg = msg;
	}

	public void setIsNumericValue(boolean isNumeric) {
		_isNumericValue = isNumeric;
	}
}
