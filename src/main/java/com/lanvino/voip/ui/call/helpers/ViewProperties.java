package com.lanvino.voip.ui.call.helpers;

import android.view.View;

/** How the call screen shows one of its views: visibility and enabled state, set by its presenter. */
public class ViewProperties {

	private int mVisibility = View.VISIBLE;
	private boolean mEnabled = true;

	public int getVisibility() {
		return mVisibility;
	}

	public void setVisibility(int visibility) {
		mVisibility = visibility;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}
}
