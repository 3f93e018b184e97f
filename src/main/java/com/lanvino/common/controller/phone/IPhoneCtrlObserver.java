package com.lanvino.common.controller.phone;

import com.lanvino.common.controller.IRealCtrlObserver;

/**
 * Observer of the phone controller (see adapter.PhoneObserverAdapter for a no-op base).
 */
public interface IPhoneCtrlObserver extends IRealCtrlObserver {

	void onPhoneStateChanged(IPhoneCtrlEvents.EPhoneState state);

	void onForceCallUi();

	void onIncomingCallUiNeeded();
}
