package com.lanvino.voip.ui.call.presenters;

import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.view.View;

import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.ViewProperties;

/**
 * Coordinates the tablet call screen, which shows the call and its incoming-call popup at once:
 * keeps the properties of its views and the rules of its controls.
 */
public class CallTabletCoordinatorPresenter extends CallPhoneCoordinatorPresenter {

	private final SparseArray<ViewProperties> mViewProperties = new SparseArray<>();

	/** The view's properties as last updated (visible and enabled until then). */
	public ViewProperties getViewProperties(@IdRes int viewId) {
		ViewProperties properties = mViewProperties.get(viewId);
		if (properties == null) {
			properties = new ViewProperties();
			mViewProperties.put(viewId, properties);
		}
		return properties;
	}

	/** The popup's answer button shows, enabled, while a call is ringing. */
	protected void updateViewProperties(@IdRes int viewId) {
		if (viewId == R.id.call_screen_incoming_popup_answer) {
			ViewProperties properties = getViewProperties(viewId);
			boolean ringing = getIncomingCall() != null;
			properties.setVisibility(ringing ? View.VISIBLE : View.GONE);
			properties.setEnabled(ringing);
		}
	}

	@Nullable
	public CallInfo getIncomingCall() {
		return mControllers.phone.getCallsApi().getIncomingCall();
	}

	public boolean isTransferDisabled() {
		return CallPhoneScreenPresenter.isTransferDisabled(mControllers);
	}
}
