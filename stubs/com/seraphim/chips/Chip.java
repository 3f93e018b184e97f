/** Stand-in for the chips library (com.seraphim.chips, not served): one chip, its view and its entry. */
package com.seraphim.chips;

import android.view.View;

public class Chip<T extends ChipEntry> {

	private final View mView;
	private final T mEntry;

	public Chip(View view, T entry) {
		mView = view;
		mEntry = entry;
	}

	public View getView() {
		return mView;
	}

	public T getEntry() {
		return mEntry;
	}
}
