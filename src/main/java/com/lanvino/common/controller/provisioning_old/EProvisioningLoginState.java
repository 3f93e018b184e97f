package com.lanvino.common.controller.provisioning_old;

/**
 * Login states reported through onProvisioningLoginStateChanged.
 */
public enum EProvisioningLoginState {
	LoggedOut,
	TryingToLogin,
	LoggedIn,
}
