/*
 * Builds the E911 address controller on the shared controller base and returns itself as the
 * events object, since its events interface declares no methods.
 */
package com.lanvino.common.controller.e911;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.RCtrlBase;

/** Controller for E911 (emergency) addresses. */
public class E911AddressManagementController extends RCtrlBase<IE911AddressManagementCtrlObserver, IE911AddressManagementCtrlEvents> implements IE911AddressManagementCtrlEvents {

	public E911AddressManagementController(@NonNull Context context) {
		super(context);
	}

	@Override
	public IE911AddressManagementCtrlEvents getEvents() {
		return this;
	}
}
