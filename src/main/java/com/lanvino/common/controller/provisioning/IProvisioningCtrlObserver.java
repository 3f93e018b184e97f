package com.lanvino.common.controller.provisioning;

import com.lanvino.common.controller.provisioning.core.EProvisioningState;
import com.lanvino.common.controller.provisioning.core.ProvisioningError;
import com.lanvino.common.controller.IRealCtrlObserver;

/**
 * Callbacks for login-state changes and provisioning errors.
 */
public interface IProvisioningCtrlObserver extends IRealCtrlObserver {

	void onProvisioningLoginStateChanged(EProvisioningState aState);

	void onProvisioningError(ProvisioningError aError);

}
