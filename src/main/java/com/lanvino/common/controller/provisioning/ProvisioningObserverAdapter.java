/*
 * No-op observer for subclassing. Its empty login-state override stops the interface default from
 * forwarding to onProvisioningStateChanged.
 */
package com.lanvino.common.controller.provisioning;

import com.lanvino.common.controller.provisioning.core.EProvisioningState;
import com.lanvino.common.controller.provisioning.core.ProvisioningError;

public class ProvisioningObserverAdapter implements IProvisioningCtrlObserver{

	
	@Override
	public void onProvisioningLoginStateChanged(EProvisioningState aState) {
	}

	@Override
	public void onProvisioningError(ProvisioningError aError) {
	}

}
