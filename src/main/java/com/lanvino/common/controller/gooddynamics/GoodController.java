/*
 * Builds the Good Dynamics controller on the shared controller base and returns itself from
 * getEvents, since its actions interface declares no methods.
 */
package com.lanvino.common.controller.gooddynamics;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.RCtrlBase;

/** Controller for Good Dynamics (MDM container) builds. */
public class GoodController extends RCtrlBase<IGoodControllerObserver, IGoodController> implements IGoodController {

	public GoodController(@NonNull Context context) {
		super(context);
	}

	@Override
	public IGoodController getEvents() {
		return this;
	}
}
