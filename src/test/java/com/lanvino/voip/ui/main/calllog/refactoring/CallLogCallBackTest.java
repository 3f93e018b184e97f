package com.lanvino.voip.ui.main.calllog.refactoring;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.calllog.db.CallLogEntity;
import com.lanvino.common.controller.calllog.db.CallType;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** From the app's start: calling back from the call log tab; an invalid number is refused. */
@RunWith(RobolectricTestRunner.class)
public class CallLogCallBackTest {

	private static void put(String number, long date) {
		CallLogEntity e = new CallLogEntity();
		e.setNumber(number);
		e.setCallType(CallType.MISSED);
		e.setDate(date);
		Controllers.get().callLog.getApi().put(e).blockingGet();
	}

	@Test
	public void callBackFromLogAndInvalidNumberRefused() throws Exception {
		for (int i = 0; i < 600 && Controllers.isDestroyed(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		AppTests.stack();
		put("5551234", 1000L);
		put("not a number!", 2000L);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.showTab(MainActivity.ETab.CALL_LOG, null);
		CallLogListPresenter presenter = ((CallLogListScreen) activity.getScreenManager().getTopScreen()).getPresenter();
		for (int i = 0; i < 100 && presenter.getItemsCount() < 2; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(2, presenter.getItemsCount());

		// newest first: the invalid number is refused with its message, nothing is dialled
		presenter.onMenuCall(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tDialNumberIncorrect1), ShadowToast.getTextOfLatestToast());
		assertEquals(0, Controllers.get().phone.getCallCount());

		// a valid number reaches the phone controller; the licence stand-in refuses, so no account is
		// registered and the controller's refusal is shown
		presenter.onMenuCall(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tNoAccountActive), ShadowToast.getTextOfLatestToast());
		assertEquals(0, Controllers.get().phone.getCallCount());
	}
}
