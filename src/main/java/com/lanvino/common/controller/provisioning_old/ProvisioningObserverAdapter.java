package com.lanvino.common.controller.provisioning_old;

/**
 * No-op implementation, so that subclasses override only the callbacks they need.
 */
public class ProvisioningObserverAdapter implements IProvisioningCtrlObserver{

	
	@Override
	public void onProvisioningLoginStateChanged(EProvisioningLoginState aState) {
	}

	@Override
	public void onProvisioningError(ProvisioningError aError) {
	}

}
