/*
 * Observer of provisioning events. By default the login-state callback forwards to the state-free
 * onProvisioningStateChanged, so an implementer may override either one. onProvisioningError has
 * no default.
 */
package com.lanvino.common.controller.provisioning;

import com.lanvino.common.controller.provisioning.core.EProvisioningState;
import com.lanvino.common.controller.provisioning.core.ProvisioningError;
import com.lanvino.common.controller.IRealCtrlObserver;

public interface IProvisioningCtrlObserver extends IRealCtrlObserver {

	default void onProvisioningLoginStateChanged(EProvisioningState aState) { onProvisioningStateChanged(); }

	/** The state-free form of the callback: the observer reads getLoginState(). */
	default void onProvisioningStateChanged() {}

	void onProvisioningError(ProvisioningError aError);

}
