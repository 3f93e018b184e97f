/*
 * Provides a call-management controller that is its own events object: getEvents returns this, and
 * ICallManagementCtrlEvents declares no methods.
 */
package com.lanvino.common.controller.callmanagement;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.RCtrlBase;

/** Controller for call management (forwarding rules and their web pages). */
public class CallManagementController extends RCtrlBase<ICallManagementCtrlObserver, ICallManagementCtrlEvents>
		implements ICallManagementCtrlEvents {

	public CallManagementController(@NonNull Context context) {
		super(context);
	}

	@Override
	public ICallManagementCtrlEvents getEvents() {
		return this;
	}
}
