/*
 * Typed getters, one key per call. Enum, array, list, map and custom-object getters take a Type or
 * Class describing the result, and overloads accept a default value instead.
 */
package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.settings.branding.Variant;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/** Typed read access to settings keyed by {@code K}. */
public interface ISettingsReader<K> {

	String getStr(K setting);

	int getInt(K setting);

	long getLong(K setting);

	float getFloat(K setting);

	boolean getBool(K setting);

	Variant getVar(K setting);

	Variant getVar(K setting, Variant defaultValue);

	<T extends Enum<?>> T getEnum(K setting, Type enumType);

	<T> T[] getArray(K setting, Type arrayType);

	<T> T[] getArray(K setting, T[] defaultValue);

	<T> List<T> getList(K setting, Type elementType);

	<T> List<T> getList(K setting, List<T> defaultValue);

	<KK, V> Map<KK, V> getMap(K setting, Type keyType, Type valueType);

	<KK, V> Map<KK, V> getMap(K setting, Map<KK, V> defaultValue);

	/**
	 * AccountTemplate answers this with its own stored holder, or with defaultValueOf the key when
	 * none is set.
	 */
	AbstractSettingValue getSettingValue(K setting);

	<T> T getObject(K setting, Class<T> customType);
}
