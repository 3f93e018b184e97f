package com.lanvino.common.controller.settings.core.defaults;

import android.content.Context;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.core.AbstractSettingsReader;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.controller.settings.gui.EGuiElement;

/** The default value of every setting, as declared on ESetting. */
public final class SettingDefaults extends AbstractSettingsReader<ESetting> {

	private static SettingDefaults sInstance;

	private SettingDefaults() {
	}

	public static synchronized SettingDefaults get(Context context) {
		if (sInstance == null) {
			sInstance = new SettingDefaults();
		}
		return sInstance;
	}

	@Override
	public AbstractSettingValue getSettingValue(ESetting setting) {
		return defaultValueOf(setting);
	}

	/** The element's visibility in the default GuiVisibilities map, or null when it has none. */
	public EGuiVisibility getGuiVisibility(EGuiElement element) {
		return this.<EGuiElement, EGuiVisibility>getMap(ESetting.GuiVisibilities, EGuiElement.class, EGuiVisibility.class).get(element);
	}
}
