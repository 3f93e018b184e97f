/*
 * Turns controllers' coordinated events into presenter events for the call screen: only event 7
 * with a string under SHOW_TOAST_KEY becomes a SHOW_TOAST event carrying that string, and every
 * other event is only logged.
 */
package com.lanvino.voip.ui.call.presenters;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.CoordinatedEventListener;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.Log;

/** Coordinates the phone call screen: passes the controllers' coordinated events on to it. */
public class CallPhoneCoordinatorPresenter extends AbstractPresenter implements CoordinatedEventListener {

	private static final String TAG = "CallPhoneCoordinatorPresenter";
	/** A controller's message to show (BroadWorksCommLogController sends it under SHOW_TOAST_KEY). */
	private static final int EVENT_SHOW_TOAST = 7;

	/**
	 * Each constant is its own event type.
	 */
	public enum Events implements IPresenterEventTypeEnum {
		SHOW_TOAST;

		@Override
		public IPresenterEventTypeEnum getType() {
			return this;
		}
	}

	@Override
	public void onCoordinatedEvent(int event, @Nullable Bundle data) {
		Log.d(TAG, "coordinated event " + event);
		// All three checks must hold; a bundle without the key, or no bundle at all as the
		// one-argument form passes, fires nothing.
		if (event == EVENT_SHOW_TOAST && data != null && data.containsKey(GlobalConstants.SHOW_TOAST_KEY)) {
			firePresenterEvent(Events.SHOW_TOAST, data.getString(GlobalConstants.SHOW_TOAST_KEY));
		}
	}

	@Override
	public void onCoordinatedEvent(int event) {
		onCoordinatedEvent(event, null);
	}
}
