package com.lanvino.common.controller.provisioning_old;

import com.lanvino.common.controller.IRealCtrlObserver;

/**
 * Callbacks for login-state changes and provisioning errors.
 */
public interface IProvisioningCtrlObserver extends IRealCtrlObserver {

	void onProvisioningLoginStateChanged(EProvisioningLoginState aState);

	void onProvisioningError(ProvisioningError aError);

}
