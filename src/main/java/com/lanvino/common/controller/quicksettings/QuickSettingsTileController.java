/*
 * Controller for the quick-settings tile with no actions or observer callbacks of its own; it
 * plugs into the controller base and serves as its own events interface.
 */
package com.lanvino.common.controller.quicksettings;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.RCtrlBase;

/** Controller for the quick-settings tile. */
public class QuickSettingsTileController extends RCtrlBase<IQuickSettingsTileCtrlObserver, IQuickSettingsTileCtrlActions> implements IQuickSettingsTileCtrlActions {

	public QuickSettingsTileController(@NonNull Context context) {
		super(context);
	}

	@Override
	public IQuickSettingsTileCtrlActions getEvents() {
		return this;
	}
}
