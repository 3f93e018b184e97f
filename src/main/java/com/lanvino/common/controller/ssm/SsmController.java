/*
 * Controller for SSM updates whose event interface is the controller itself: getEvents returns
 * this, and ISsmController declares no actions.
 */
package com.lanvino.common.controller.ssm;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.RCtrlBase;

/** Controller for SSM updates. */
public class SsmController extends RCtrlBase<ISsmControllerObserver, ISsmController> implements ISsmController {

	public SsmController(@NonNull Context context) {
		super(context);
	}

	@Override
	public ISsmController getEvents() {
		return this;
	}
}
