package com.lanvino.common.controller.callhead;

import android.support.annotation.Nullable;
import android.view.View;

import com.lanvino.common.controller.IRealCtrlObserver;

/** Observer of the call-head controller: a floating head was tapped. */
public interface ICallHeadCtrlObserver extends IRealCtrlObserver {

	/** @param hashCode the tapped head's {@link CallHeadData#hashCode()} */
	void onCallHeadClicked(int hashCode, @Nullable View transitionView);
}
