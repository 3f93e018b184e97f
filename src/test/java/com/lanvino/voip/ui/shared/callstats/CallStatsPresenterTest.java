package com.lanvino.voip.ui.shared.callstats;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.settings.branding.CustomQuickStartMenuItem;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.uiframework.presenters.PresenterManager;
import com.lanvino.voip.ui.call.presenters.AbstractCallPresenterHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** Call UI helpers from the app's start: statistics of the call in progress; the DTMF quick-start check. */
@RunWith(RobolectricTestRunner.class)
public class CallStatsPresenterTest {

	@Test
	public void statisticsOfCallInProgressAndDtmfQuickStartItem() {
		AppTests.start(); // every controller has the stack
		SipStackManager stack = AppTests.stack();
		// the licence server refuses, so no account places calls: the stack reports one coming in, and it is answered
		CallData in = new CallData(901, 1, "", "5551234", "example.com");
		in.setCallState(ICallStateObserver.ECallStates.STATE_INCOMING);
		stack.getCallManager().addCall(in);
		Controllers.get().phone.getCallsApi().answer();
		shadowOf(Looper.getMainLooper()).idle();

		// made as a screen makes its presenter
		CallStatsPresenter presenter = PresenterManager.get(RuntimeEnvironment.getApplication()).createPresenter(CallStatsPresenter.class);
		presenter.refresh();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(presenter.getAutoRefresh());
		assertFalse(presenter.getItems().isEmpty());

		CustomQuickStartMenuItem item = new CustomQuickStartMenuItem();
		item.code = "5551234";
		item.showDtmf = true;
		assertTrue(AbstractCallPresenterHelper.INSTANCE.isActiveCallToOneOfCustomQuickStartItemsWithDtmf(
				CallInfo.ECallState.ACTIVE, "5551234", Collections.singletonList(item)));
		assertFalse(AbstractCallPresenterHelper.INSTANCE.isActiveCallToOneOfCustomQuickStartItemsWithDtmf(
				CallInfo.ECallState.INCOMING, "5551234", Collections.singletonList(item)));
	}
}
