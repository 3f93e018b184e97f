/*
 * Lists the kinds of failure that a ProvisioningError can carry.
 */
package com.lanvino.common.controller.provisioning.core;

public enum EProvisioningError {
	ErrorContactingProvServer,
	UnableToRetreiveProvData,
	ErrorParsingProvResponse,
	Unauthorized,
	ProvLoginError,
	LicenseVerificationError,
	RequiredFieldMissing,
	SikpReLoginError,
	NoNetworkConnectivity,
}
