/*
 * Implements every typed getter of a settings reader over one abstract lookup, getSettingValue,
 * which subclasses supply. The scalar, enum and array getters share read(). It converts the stored
 * value, and when that gives null it converts the key's default instead, passing a last-resort
 * value ("" for strings, 0, false or null). List and map getters follow the same two steps with
 * element types. The overloads that take a caller default return that default and never consult
 * the key's.
 */
package com.lanvino.common.controller.settings.core;

import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.branding.Variant;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.controller.settings.core.types.ISettingKey;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * All typed getters of {@link ISettingsReader} over one lookup, {@link #getSettingValue}. A value
 * that is unset or of another type reads as the key's default, then as the type's zero value.
 */
public abstract class AbstractSettingsReader<K extends ISettingKey> implements ISettingsReader<K> {

	@Override
	public abstract AbstractSettingValue getSettingValue(K setting);

	/** The key's default value as a value holder. */
	protected static AbstractSettingValue defaultValueOf(ISettingKey setting) {
		// Builds a holder of the key's type with the default assigned; this runs on each fallback
		// read.
		AbstractSettingValue value = setting.getType().getInstance();
		value.assign(setting.getDefaultValue());
		return value;
	}

	private Object read(K setting, Type type, Object zero) {
		// Null as the fallback makes an unset or unconvertible value show up as null, which
		// triggers the default path.
		Object v = getSettingValue(setting).convert(null, type);
		if (v == null) {
			// For example, getInt on an unset key whose default does not convert yields the 0
			// passed in by getInt.
			v = defaultValueOf(setting).convert(zero, type);
		}
		return v;
	}

	@Override
	public String getStr(K setting) {
		return (String) read(setting, String.class, "");
	}

	@Override
	public int getInt(K setting) {
		return (Integer) read(setting, Integer.class, 0);
	}

	@Override
	public long getLong(K setting) {
		return (Long) read(setting, Long.class, 0L);
	}

	@Override
	public float getFloat(K setting) {
		return (Float) read(setting, Float.class, 0f);
	}

	@Override
	public boolean getBool(K setting) {
		return (Boolean) read(setting, Boolean.class, Boolean.FALSE);
	}

	@Override
	public Variant getVar(K setting) {
		return getVar(setting, null);
	}

	@Override
	public Variant getVar(K setting, Variant defaultValue) {
		AbstractSettingValue value = getSettingValue(setting);
		// An unset value gives the caller's default (null for the one-argument overload), not the
		// key's default.
		if (!value.isSet()) {
			return defaultValue;
		}
		Object v = value.getValue();
		// The Variant reparses the value's text, so a Long outside int range gives a Variant whose
		// isValid is false.
		Variant.EVariantType type = v instanceof Boolean ? Variant.EVariantType.eBoolean
				: v instanceof Integer || v instanceof Long ? Variant.EVariantType.eInt : Variant.EVariantType.eString;
		return new Variant(type, value.toString());
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends Enum<?>> T getEnum(K setting, Type enumType) {
		// With null as the last resort, enums and arrays can come back as null.
		return (T) read(setting, enumType, null);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T[] getArray(K setting, Type arrayType) {
		return (T[]) read(setting, arrayType, null);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T[] getArray(K setting, T[] defaultValue) {
		// The target type is the runtime class of the caller's array.
		Object v = getSettingValue(setting).convert(null, defaultValue.getClass());
		return v == null ? defaultValue : (T[]) v;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> List<T> getList(K setting, Type elementType) {
		Object v = getSettingValue(setting).convert(null, List.class, elementType, null);
		if (v == null) {
			// The key's default is converted with a new empty ArrayList as its fallback.
			v = defaultValueOf(setting).convert(new ArrayList<T>(), List.class, elementType, null);
		}
		return (List<T>) v;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> List<T> getList(K setting, List<T> defaultValue) {
		// The element type comes from the first entry, or is null for an empty list.
		Type elementType = defaultValue.isEmpty() ? null : defaultValue.get(0).getClass();
		Object v = getSettingValue(setting).convert(null, List.class, elementType, null);
		return v == null ? defaultValue : (List<T>) v;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <KK, V> Map<KK, V> getMap(K setting, Type keyType, Type valueType) {
		Object v = getSettingValue(setting).convert(null, Map.class, keyType, valueType);
		if (v == null) {
			v = defaultValueOf(setting).convert(new LinkedHashMap<KK, V>(), Map.class, keyType, valueType);
		}
		return (Map<KK, V>) v;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <KK, V> Map<KK, V> getMap(K setting, Map<KK, V> defaultValue) {
		Type keyType = null;
		Type valueType = null;
		// Key and value types come from the first entry; a null value leaves the value type null.
		if (!defaultValue.isEmpty()) {
			Map.Entry<KK, V> first = defaultValue.entrySet().iterator().next();
			keyType = first.getKey().getClass();
			valueType = first.getValue() == null ? null : first.getValue().getClass();
		}
		Object v = getSettingValue(setting).convert(null, Map.class, keyType, valueType);
		return v == null ? defaultValue : (Map<KK, V>) v;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getObject(K setting, Class<T> customType) {
		// The key's default is skipped, so an unset or unconvertible value comes back as the null
		// fallback.
		return (T) getSettingValue(setting).convert(null, customType);
	}

}
