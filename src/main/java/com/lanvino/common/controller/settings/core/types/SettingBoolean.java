package com.lanvino.common.controller.settings.core.types;

/** Boolean setting value; accepts true/false, "1"/"0" and numbers. Unset reads as false. */
public class SettingBoolean extends AbstractSettingValue<Boolean> {

	@Override
	protected Object coerce(Object json) {
		return ValueConverter.fromJson(json, Boolean.class, null, null);
	}

	@Override
	public Boolean getValue() {
		return Boolean.TRUE.equals(mValue);
	}
}
