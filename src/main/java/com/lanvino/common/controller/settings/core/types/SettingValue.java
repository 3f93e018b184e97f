/*
 * Holds a value of its SettingType, converting each assigned JSON-form value through
 * ValueConverter to that type's class; lists and maps are kept as plain List and Map, enums by
 * constant name.
 */
package com.lanvino.common.controller.settings.core.types;

import java.util.List;
import java.util.Map;

/** Value of a setting of any base type other than BOOL and encrypted strings. */
public class SettingValue extends AbstractSettingValue<Object> {

	private final SettingType mType;

	SettingValue(SettingType type) {
		mType = type;
	}

	@Override
	protected Object coerce(Object json) {
		switch (mType.getBaseType()) {
			// A string holding JSON text is parsed first, so "[1,2]" becomes the list [1, 2]; a
			// string not starting with [ stays a string and is rejected.
			case LIST:
				if (json instanceof String) {
					json = ValueConverter.fromJsonText(json);
				}
				if (!(json instanceof List)) throw new IllegalArgumentException("not a list: " + json);
				return json;
			case MAP:
				if (json instanceof String) {
					json = ValueConverter.fromJsonText(json);
				}
				if (!(json instanceof Map)) throw new IllegalArgumentException("not a map: " + json);
				return json;
			case ENUM:
				// Enums are stored by name, so a number 0 is stored as the first constant's name.
				return ((Enum<?>) ValueConverter.fromJson(json, mType.getValueClass(), null, null)).name();
			default:
				return ValueConverter.fromJson(json, mType.getValueClass(), null, null);
		}
	}
}
