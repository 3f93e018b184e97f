package com.lanvino.common.controller.accounts_v2.core.registration.channels;

/** Keys of the data a channel hands out (AbstractRegistrationChannel.getData). */
public enum ERegistrationChannelData {
	SdkAccount,
	RegistrationChannelState,
	RegistrationErrorMsg,
	ActualSipTransportType,
	CertificateDetails
}
