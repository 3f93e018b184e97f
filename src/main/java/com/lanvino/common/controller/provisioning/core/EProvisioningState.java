/*
 * The three login states a provisioning controller reports.
 */
package com.lanvino.common.controller.provisioning.core;

public enum EProvisioningState {
	LoggedOut,
	TryingToLogin,
	LoggedIn,
}
