/*
 * Implements the three phone observer callbacks (state change, forced call UI, incoming call UI)
 * as empty methods, so a listener can extend it and handle just one.
 */
package com.lanvino.common.controller.phone.adapter;

import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;

/**
 * No-op IPhoneCtrlObserver; subclasses override what they need.
 */
public class PhoneObserverAdapter implements IPhoneCtrlObserver {

	@Override
	public void onPhoneStateChanged(IPhoneCtrlEvents.EPhoneState state) {
	}

	@Override
	public void onForceCallUi() {
	}

	@Override
	public void onIncomingCallUiNeeded() {
	}
}
