package com.lanvino.common.controller.callhead;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.SipStackManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/** From the app's start: with a call going and the app in the background a head floats; a tap is reported; back in front it goes. */
@RunWith(RobolectricTestRunner.class)
public class CallHeadControllerTest {

	@Test
	public void headShownForCallTappedAndHidden() {
		Controller controller = AppTests.start(); // every controller has the stack
		SipStackManager stack = AppTests.stack();
		List<Integer> taps = new ArrayList<>();
		controller.getCallHeadCtrl().getObservable().attachObserver((hashCode, view) -> taps.add(hashCode));
		CallHeadService service = Robolectric.setupService(CallHeadService.class);
		ShadowWindowManagerImpl wm = (ShadowWindowManagerImpl) shadowOf(
				(WindowManager) service.getSystemService(Context.WINDOW_SERVICE));

		// the licence server refuses, so no account places calls: the stack reports one coming in, and it is answered
		CallData in = new CallData(901, 1, "", "5551234", "example.com");
		in.setCallState(ICallStateObserver.ECallStates.STATE_INCOMING);
		stack.getCallManager().addCall(in);
		Controllers.get().phone.getCallsApi().answer();
		shadowOf(Looper.getMainLooper()).idle();
		controller.getCallHeadCtrl().onAppInBackground();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, wm.getViews().size());

		View head = wm.getViews().get(0);
		head.performClick();
		assertEquals(1, taps.size());
		assertEquals(head.getId(), (int) taps.get(0));

		controller.getCallHeadCtrl().onAppInForeground();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, wm.getViews().size());
	}
}
