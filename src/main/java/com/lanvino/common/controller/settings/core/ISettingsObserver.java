package com.lanvino.common.controller.settings.core;

import com.lanvino.common.controller.settings.ESetting;

import java.util.Set;

/** Told about committed setting changes (only the settings it was attached for) and owner changes. */
public interface ISettingsObserver {

	void onSettingsChanged(Set<ESetting> changedSettings);

	void onOwnerChanged();
}
