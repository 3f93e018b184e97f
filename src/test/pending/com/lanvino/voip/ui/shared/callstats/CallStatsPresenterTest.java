package com.lanvino.voip.ui.shared.callstats;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanvino.common.controller.ControllerObservable;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.settings.branding.CustomQuickStartMenuItem;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable;
import com.lanvino.voip.ui.call.presenters.AbstractCallPresenterHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

/** Call UI helpers from the app's start: statistics of the call in progress; the DTMF quick-start check. */
@RunWith(RobolectricTestRunner.class)
public class CallStatsPresenterTest {

	@Test
	public void statisticsOfCallInProgressAndDtmfQuickStartItem() {
		ControllerObservable.getObservable().timeout(30, TimeUnit.SECONDS).blockingFirst();
		SipStackManagerInstanceObservable.getObservable().timeout(30, TimeUnit.SECONDS).blockingFirst();
		Controllers.get().phone.call("5551234", "", "", CallData.ECallType.Generic);
		shadowOf(Looper.getMainLooper()).idle();

		CallStatsPresenter presenter = new CallStatsPresenter();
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
