/*
 * A real controller whose actions interface declares no methods; getEvents hands back the
 * controller itself as its action set.
 */
package com.lanvino.common.controller.power;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.RCtrlBase;

/** Controller for power (battery) state. */
public class PowerCtrl extends RCtrlBase<IPowerCtrlObserver, IPowerCtrlActions> implements IPowerCtrlActions {

	public PowerCtrl(@NonNull Context context) {
		super(context);
	}

	@Override
	public IPowerCtrlActions getEvents() {
		return this;
	}
}
