package com.lanvino.common.controller.accounts;

/** Outcome of an account action. */
public enum EAccountResult {
	Success,
	NotFound,
	CallInProgress,
	CellDataNotEnabled,
	EmptyMandatoryField,
	NotUniqueUserDomain,
	ImpsNotEnabled,
	LicenseCheckFailed,
	BriaPushServicePrivateIPv4,
	BriaPushServiceFailedIPv6,
	BriaPushServiceFailedUDP,
	BriaPushServiceIncomingCallsDisabled;

	private Object mResultDetails;

	/** Detail of the last result of this kind: the new nickname, or the missing field. */
	public void setResultDetails(Object details) {
		mResultDetails = details;
	}

	public Object getResultDetails() {
		return mResultDetails;
	}
}
