package com.lanvino.common.util;

/** An error that a controller keeps for the screens to show: its text, ready to read. */
public class BriaError {
	private final String mDescription;

	public BriaError(String description) {
		mDescription = description;
	}

	public String getDescription() {
		return mDescription;
	}

	@Override
	public String toString() {
		return mDescription;
	}
}
