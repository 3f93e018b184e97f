package com.lanvino.common.controller.settings.core.types;

import android.support.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One setting's value. It is held in JSON form (Boolean, Number, String, List, Map or null; enum
 * constants by name) and converted to the caller's type on read.
 */
public abstract class AbstractSettingValue<T> {

	protected Object mValue;

	/** Stores {@code value} converted to this setting's type; throws when it cannot be converted. */
	public void assign(Object value) {
		mValue = value == null ? null : coerce(ValueConverter.toJson(value));
	}

	/** Converts a JSON-form value to this setting's type; throws IllegalArgumentException if impossible. */
	protected abstract Object coerce(Object json);

	/** Reads the value from its JSON text: strings and enum names arrive quoted. */
	public void deserialize(String text) {
		try {
			Object json = text == null ? null : new JSONTokener(text).nextValue();
			assign(json == JSONObject.NULL ? null : json instanceof String ? json : ValueConverter.fromJsonText(json));
		} catch (JSONException e) {
			throw new IllegalArgumentException("bad value: " + text, e);
		}
	}

	/** The value as JSON text, the form {@link #deserialize(String)} reads back. */
	public String serialize() {
		return toJsonText(mValue);
	}

	@SuppressWarnings("unchecked")
	public T getValue() {
		return (T) mValue;
	}

	/** The value converted to {@code type}, or {@code defaultValue} when it is unset or cannot be converted. */
	public Object convert(@Nullable Object defaultValue, Type type) {
		return convert(defaultValue, type, null, null);
	}

	/**
	 * Like {@link #convert(Object, Type)} for containers: {@code List.class} with the element type as
	 * {@code arg1}, or {@code Map.class} with the key and value types.
	 */
	public Object convert(@Nullable Object defaultValue, Type type, @Nullable Type arg1, @Nullable Type arg2) {
		if (mValue == null) {
			return defaultValue;
		}
		try {
			Object result = ValueConverter.fromJson(mValue, type, arg1, arg2);
			return result == null ? defaultValue : result;
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	public boolean isSet() {
		return mValue != null;
	}

	@Override
	public String toString() {
		return mValue instanceof String ? (String) mValue : toJsonText(mValue);
	}

	static String toJsonText(Object json) {
		if (json == null) {
			return "null";
		}
		if (json instanceof String) {
			return JSONObject.quote((String) json);
		}
		if (json instanceof Map || json instanceof List) {
			return toOrgJson(json).toString();
		}
		return String.valueOf(json);
	}

	private static Object toOrgJson(Object json) {
		if (json instanceof Map) {
			JSONObject o = new JSONObject();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) json).entrySet()) {
				try {
					o.put(String.valueOf(e.getKey()), e.getValue() == null ? JSONObject.NULL : toOrgJson(e.getValue()));
				} catch (JSONException ex) {
					throw new IllegalArgumentException(ex);
				}
			}
			return o;
		}
		if (json instanceof List) {
			JSONArray a = new JSONArray();
			for (Object item : (List<?>) json) {
				a.put(item == null ? JSONObject.NULL : toOrgJson(item));
			}
			return a;
		}
		return json;
	}

	/** Plain Java form of org.json values. */
	static Object fromOrgJson(Object json) {
		if (json instanceof JSONObject) {
			JSONObject o = (JSONObject) json;
			Map<String, Object> map = new LinkedHashMap<>();
			for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) {
				String k = it.next();
				map.put(k, fromOrgJson(o.opt(k)));
			}
			return map;
		}
		if (json instanceof JSONArray) {
			JSONArray a = (JSONArray) json;
			List<Object> list = new ArrayList<>();
			for (int i = 0; i < a.length(); i++) {
				list.add(fromOrgJson(a.opt(i)));
			}
			return list;
		}
		return json == JSONObject.NULL ? null : json;
	}
}
