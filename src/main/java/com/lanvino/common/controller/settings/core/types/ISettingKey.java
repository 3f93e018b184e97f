package com.lanvino.common.controller.settings.core.types;

/** A setting key (ESetting, EAccountSetting): its type and its default value. */
public interface ISettingKey {

	SettingType getType();

	/** The default in Java form (converted through the type when read). */
	Object getDefaultValue();

	String getName();
}
