package com.lanvino.common.controller.settings.core.types;

import com.lanvino.common.controller.settings.core.upgrade.v1.types.SettingsStringEncoder_v1;

/**
 * A secret string: {@link #assign(Object)} takes it in clear, while its serialized form (what is
 * stored) is encrypted and {@link #deserialize(String)} decrypts it.
 */
public class SettingEncryptedString extends AbstractSettingValue<String> {

	@Override
	protected Object coerce(Object json) {
		return json instanceof String ? json : String.valueOf(json);
	}

	@Override
	public void deserialize(String text) {
		super.deserialize(text);
		if (mValue != null) {
			String clear = SettingsStringEncoder_v1.decrypt((String) mValue);
			if (clear == null) {
				throw new IllegalArgumentException("cannot decrypt stored value");
			}
			mValue = clear;
		}
	}

	@Override
	public String serialize() {
		return mValue == null ? "null" : toJsonText(SettingsStringEncoder_v1.encrypt((String) mValue));
	}
}
