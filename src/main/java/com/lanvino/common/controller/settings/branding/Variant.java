/*
 * Parses a text once, in the constructor, as a boolean, int or string; the getters then return the
 * parsed value, and isValid tells whether the text fitted the chosen type.
 */
package com.lanvino.common.controller.settings.branding;

/** A value parsed from text as boolean, string or int; invalid when the text does not fit the type. */
public class Variant {

	public enum EVariantType { eBoolean, eString, eInt }

	private final EVariantType mType;
	private boolean mValid;
	private boolean mBoolean;
	private int mInt;
	private final String mString;

	public Variant(EVariantType type, String text) {
		mType = type;
		mString = text;
		// Null text leaves the value invalid, with getBoolean false and getInt 0.
		if (text == null) {
			return;
		}
		String t = text.trim();
		switch (type) {
			case eBoolean:
				// Trimmed text counts as true for "true" in any case or "1", and as false for
				// "false" or "0"; for example " TRUE " is valid true, while "yes" is invalid.
				if ("true".equalsIgnoreCase(t) || "1".equals(t)) {
					mBoolean = true;
					mValid = true;
				} else if ("false".equalsIgnoreCase(t) || "0".equals(t)) {
					mValid = true;
				}
				break;
			case eInt:
				try {
					mInt = Integer.parseInt(t);
					mValid = true;
				} catch (NumberFormatException e) {
					mValid = false;
				}
				break;
			default:
				// A string is valid whatever its text and keeps that text untrimmed.
				mValid = true;
		}
	}

	public boolean isValid() {
		return mValid;
	}

	public boolean getBoolean() {
		return mBoolean;
	}

	public int getInt() {
		return mInt;
	}

	public String getString() {
		return mString;
	}

	@Override
	public String toString() {
		return mType + ":" + mString;
	}
}
