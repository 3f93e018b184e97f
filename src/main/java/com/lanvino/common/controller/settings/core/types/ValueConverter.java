/*
 * Converts values both ways between Java objects and the JSON form setting values are kept in:
 * Boolean, Number, String, List, Map with string keys, or null. toJson walks a Java value down to
 * that form; fromJson walks a JSON-form value up to a requested type, recursing into map entries,
 * list items and public fields. Both take in JSON text through fromJsonText and the org.json
 * helpers of AbstractSettingValue. Failures surface as IllegalArgumentException or another
 * RuntimeException, which AbstractSettingValue.convert turns into the caller's default.
 */
package com.lanvino.common.controller.settings.core.types;

import org.json.JSONException;
import org.json.JSONTokener;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Converts between Java values and the JSON form that setting values are held in. */
final class ValueConverter {

	private ValueConverter() {
	}

	/** JSON form of a Java value: enums by name, maps with string keys, plain objects by their public fields. */
	static Object toJson(Object value) {
		if (value == null || value instanceof Boolean || value instanceof Number || value instanceof String) {
			return value;
		}
		// Another setting's value is unwrapped to its content, which is already in JSON form,
		// rather than reflected over as a plain object.
		if (value instanceof AbstractSettingValue) {
			return ((AbstractSettingValue<?>) value).mValue;
		}
		if (value instanceof Enum) {
			return ((Enum<?>) value).name();
		}
		if (value instanceof Character) {
			return value.toString();
		}
		if (value instanceof Map) {
			Map<String, Object> map = new LinkedHashMap<>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				// Keys always end up strings: enum keys by name, anything else through
				// String.valueOf, so a key 7 becomes "7".
				Object key = e.getKey() instanceof Enum ? ((Enum<?>) e.getKey()).name() : String.valueOf(e.getKey());
				map.put((String) key, toJson(e.getValue()));
			}
			return map;
		}
		if (value instanceof Collection) {
			List<Object> list = new ArrayList<>();
			for (Object item : (Collection<?>) value) {
				list.add(toJson(item));
			}
			return list;
		}
		if (value.getClass().isArray()) {
			List<Object> list = new ArrayList<>();
			for (int i = 0; i < Array.getLength(value); i++) {
				list.add(toJson(Array.get(value, i)));
			}
			return list;
		}
		if (value instanceof org.json.JSONObject || value instanceof org.json.JSONArray) {
			return AbstractSettingValue.fromOrgJson(value);
		}
		// Any other object becomes a map of its public non-static fields, each converted in turn;
		// an object with none becomes an empty map.
		Map<String, Object> fields = new LinkedHashMap<>();
		for (Field f : value.getClass().getFields()) {
			if (!Modifier.isStatic(f.getModifiers())) {
				try {
					fields.put(f.getName(), toJson(f.get(value)));
				} catch (IllegalAccessException e) {
					throw new IllegalArgumentException(e);
				}
			}
		}
		return fields;
	}

	/** Parses JSON text held in a string; other values are returned as they are. */
	static Object fromJsonText(Object json) {
		if (json instanceof String) {
			String s = ((String) json).trim();
			// Only text starting with { or [ after trimming is parsed, so "abc" or "42" stays a
			// string.
			if (s.startsWith("{") || s.startsWith("[")) {
				try {
					return AbstractSettingValue.fromOrgJson(new JSONTokener(s).nextValue());
				} catch (JSONException e) {
					throw new IllegalArgumentException("bad JSON: " + s, e);
				}
			}
			return json;
		}
		return AbstractSettingValue.fromOrgJson(json);
	}

	/**
	 * Converts a JSON-form value to {@code type}. For List and Map, {@code arg1}/{@code arg2} give the
	 * element, key and value types (a parameterized type carries them too). Throws when impossible.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	static Object fromJson(Object json, Type type, Type arg1, Type arg2) {
		// A parameterized type overrides the passed arguments, e.g. List<Integer> becomes
		// List.class with arg1 Integer.
		if (type instanceof ParameterizedType) {
			Type[] args = ((ParameterizedType) type).getActualTypeArguments();
			arg1 = args.length > 0 ? args[0] : null;
			arg2 = args.length > 1 ? args[1] : null;
			type = ((ParameterizedType) type).getRawType();
		}
		// A null or Object target returns the value unchanged, which is how map keys stay strings
		// when no key type is given.
		if (json == null || type == null || type == Object.class) {
			return json;
		}
		Class<?> c = (Class<?>) type;
		if (c == String.class) {
			return json instanceof String ? json : AbstractSettingValue.toJsonText(json);
		}
		if (c == Boolean.class || c == boolean.class) {
			if (json instanceof Boolean) return json;
			// Any nonzero number is true, so 0.0 gives false and 2 gives true.
			if (json instanceof Number) return ((Number) json).doubleValue() != 0;
			String s = json.toString().trim();
			if ("true".equalsIgnoreCase(s) || "1".equals(s)) return Boolean.TRUE;
			if ("false".equalsIgnoreCase(s) || "0".equals(s)) return Boolean.FALSE;
			throw new IllegalArgumentException("not a boolean: " + json);
		}
		// Numbers are narrowed by the Number methods, so "3.7" read as Integer gives 3 and a long
		// beyond int range wraps.
		if (c == Integer.class || c == int.class) return toNumber(json).intValue();
		if (c == Long.class || c == long.class) return toNumber(json).longValue();
		if (c == Float.class || c == float.class) return toNumber(json).floatValue();
		if (c == Double.class || c == double.class) return toNumber(json).doubleValue();
		if (c.isEnum()) {
			Object[] constants = c.getEnumConstants();
			// A number picks the constant by position, so 1 gives the second constant and an index
			// outside the constants throws.
			if (json instanceof Number) {
				return constants[((Number) json).intValue()];
			}
			String s = json.toString();
			// An exact name match wins before a case-ignoring one, so "portrait" finds Portrait
			// only when no constant is named portrait.
			for (Object e : constants) {
				if (((Enum) e).name().equals(s)) return e;
			}
			for (Object e : constants) {
				if (((Enum) e).name().equalsIgnoreCase(s)) return e;
			}
			throw new IllegalArgumentException("no " + c.getSimpleName() + " named " + s);
		}
		// Containers and plain objects may arrive as JSON text, so strings are parsed only here,
		// after the scalar cases that take strings as they are.
		json = fromJsonText(json);
		if (Map.class.isAssignableFrom(c)) {
			if (!(json instanceof Map)) throw new IllegalArgumentException("not a map: " + json);
			Map result = new LinkedHashMap();
			for (Map.Entry<String, Object> e : ((Map<String, Object>) json).entrySet()) {
				result.put(fromJson(e.getKey(), arg1, null, null), fromJson(e.getValue(), arg2, null, null));
			}
			return result;
		}
		if (Collection.class.isAssignableFrom(c) || c.isArray()) {
			if (!(json instanceof List)) throw new IllegalArgumentException("not a list: " + json);
			List<Object> items = (List<Object>) json;
			// Arrays take their element type from the array class and ignore arg1.
			Type elem = c.isArray() ? c.getComponentType() : arg1;
			List result = new ArrayList();
			for (Object item : items) {
				result.add(fromJson(item, elem, null, null));
			}
			if (c.isArray()) {
				Object array = Array.newInstance(c.getComponentType(), result.size());
				for (int i = 0; i < result.size(); i++) {
					Array.set(array, i, result.get(i));
				}
				return array;
			}
			return result;
		}
		if (!(json instanceof Map)) throw new IllegalArgumentException("cannot make " + c.getSimpleName() + " of " + json);
		return toObject((Map<String, Object>) json, c);
	}

	/** A plain object from a map: through a public (Map) constructor, or a no-arg one and its public fields. */
	private static Object toObject(Map<String, Object> map, Class<?> c) {
		try {
			try {
				Constructor<?> ctor = c.getConstructor(Map.class);
				return ctor.newInstance(map);
			} catch (NoSuchMethodException e) {
				Object o = c.getConstructor().newInstance();
				for (Field f : c.getFields()) {
					// Keys without a matching public field are ignored, and fields without a key
					// keep what the no-arg constructor set.
					if (!Modifier.isStatic(f.getModifiers()) && map.containsKey(f.getName())) {
						Object v = fromJson(map.get(f.getName()), f.getGenericType(), null, null);
						// A null for a primitive field is skipped, since Field.set cannot unbox
						// null into it.
						if (v != null || !f.getType().isPrimitive()) {
							f.set(o, v);
						}
					}
				}
				return o;
			}
		} catch (ReflectiveOperationException e) {
			// Also reached when the class has neither a public Map constructor nor a public no-arg
			// one.
			throw new IllegalArgumentException("cannot make " + c.getSimpleName(), e);
		}
	}

	private static Number toNumber(Object json) {
		if (json instanceof Number) return (Number) json;
		if (json instanceof Boolean) return (Boolean) json ? 1 : 0;
		String s = json.toString().trim();
		try {
			// Text with a dot or exponent is read as a double and other text as a long, e.g. "1e3"
			// gives 1000.0 and "42" gives 42L; booleans count as 1 and 0.
			return s.contains(".") || s.contains("e") || s.contains("E") ? (Number) Double.parseDouble(s) : (Number) Long.parseLong(s);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("not a number: " + json, e);
		}
	}
}
