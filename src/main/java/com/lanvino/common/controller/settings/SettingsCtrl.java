/*
 * Its actions are the Settings object itself, so callers of getEvents read and write settings
 * directly. Between onStartCtrl and onDestroyCtrl the controller observes Settings and passes
 * every commit and owner change on to each of its own observers.
 */
package com.lanvino.common.controller.settings;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;

import java.util.Set;

/** Settings controller: its actions are the app's {@link Settings}; its observers hear their changes. */
public class SettingsCtrl extends RCtrlBase<ISettingsCtrlObserver, ISettingsCtrlActions> implements ISettingsObserver {

	private final Settings mSettings;

	public SettingsCtrl(@NonNull Context context) {
		super(context);
		mSettings = Settings.get(context);
	}

	@Override
	public void onStartCtrl(IController controller) {
		super.onStartCtrl(controller);
		// The observer is attached only once the controller has started, so changes made before
		// onStartCtrl are not forwarded.
		mSettings.attachObserver(this, null);
	}

	@Override
	public void onDestroyCtrl() {
		mSettings.detachObserver(this);
		super.onDestroyCtrl();
	}

	@Override
	public ISettingsCtrlActions getEvents() {
		return mSettings;
	}

	@Override
	public void onSettingsChanged(Set<ESetting> changedSettings) {
		notifyObserver(observer -> observer.onSettingsChanged(changedSettings));
	}

	@Override
	public void onOwnerChanged() {
		notifyObserver(ISettingsObserver::onOwnerChanged);
	}
}
