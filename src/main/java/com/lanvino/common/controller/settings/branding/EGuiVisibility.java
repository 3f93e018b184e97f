package com.lanvino.common.controller.settings.branding;

/** How a GUI element shows: enabled, read-only or hidden. */
public enum EGuiVisibility {
	Enabled(false, false), ReadOnly(false, true), Hidden(true, false);

	private final boolean mHidden;
	private final boolean mReadonly;

	EGuiVisibility(boolean hidden, boolean readonly) {
		mHidden = hidden;
		mReadonly = readonly;
	}

	/** Hidden wins over read-only. */
	public static EGuiVisibility get(boolean hidden, boolean readonly) {
		return hidden ? Hidden : readonly ? ReadOnly : Enabled;
	}

	public boolean getHidden() {
		return mHidden;
	}

	public boolean getReadonly() {
		return mReadonly;
	}
}
