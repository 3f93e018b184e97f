/*
 * Describes a setting's declared type as a base type plus, for ENUM, the enum class and, for
 * SECRET, an encryption flag. Shared constants cover the plain types, while enumOf builds one per
 * enum class. getInstance turns a type into an empty value holder, and getValueClass gives the
 * Java class that SettingValue converts assigned values to.
 */
package com.lanvino.common.controller.settings.core.types;

/**
 * Declared type of a setting: its base type (and enum class for ENUM). Creates empty value holders
 * of that type.
 */
public final class SettingType {

	public enum EBaseType { BOOL, INT, LONG, FLOAT, STR, ENUM, LIST, MAP }

	public static final SettingType BOOL = new SettingType(EBaseType.BOOL, null, false);
	public static final SettingType INT = new SettingType(EBaseType.INT, null, false);
	public static final SettingType LONG = new SettingType(EBaseType.LONG, null, false);
	public static final SettingType FLOAT = new SettingType(EBaseType.FLOAT, null, false);
	public static final SettingType STR = new SettingType(EBaseType.STR, null, false);
	/** A string kept encrypted at rest. */
	public static final SettingType SECRET = new SettingType(EBaseType.STR, null, true);
	public static final SettingType LIST = new SettingType(EBaseType.LIST, null, false);
	public static final SettingType MAP = new SettingType(EBaseType.MAP, null, false);

	private final EBaseType mBaseType;
	private final Class<? extends Enum<?>> mEnumClass;
	private final boolean mEncrypted;

	private SettingType(EBaseType baseType, Class<? extends Enum<?>> enumClass, boolean encrypted) {
		mBaseType = baseType;
		mEnumClass = enumClass;
		mEncrypted = encrypted;
	}

	/**
	 * Builds a new instance on each call, and the class does not override equals, so two enumOf
	 * results for the same enum are different objects.
	 */
	public static SettingType enumOf(Class<? extends Enum<?>> enumClass) {
		return new SettingType(EBaseType.ENUM, enumClass, false);
	}

	public EBaseType getBaseType() {
		return mBaseType;
	}

	/** The Java type values of this setting are converted to when assigned. */
	Class<?> getValueClass() {
		switch (mBaseType) {
			case BOOL: return Boolean.class;
			case INT: return Integer.class;
			case LONG: return Long.class;
			case FLOAT: return Float.class;
			case STR: return String.class;
			case ENUM: return mEnumClass;
			case LIST: return java.util.List.class;
			default: return java.util.Map.class;
		}
	}

	/**
	 * The encrypted flag is checked first because SECRET shares the STR base type; in the other
	 * order it would get a plain SettingValue and be serialized in clear.
	 */
	public AbstractSettingValue getInstance() {
		if (mEncrypted) {
			return new SettingEncryptedString();
		}
		if (mBaseType == EBaseType.BOOL) {
			return new SettingBoolean();
		}
		return new SettingValue(this);
	}
}
