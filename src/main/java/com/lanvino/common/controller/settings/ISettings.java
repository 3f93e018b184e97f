package com.lanvino.common.controller.settings;

/** Read and write access to settings keyed by {@code K}. */
public interface ISettings<K> extends ISettingsReader<K> {

	/** Stores a value (any Java form the setting's type accepts, or an AbstractSettingValue). */
	void set(K setting, Object value);
}
