package com.lanvino.voip.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lanvino.common.controller.ControllerObservable;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.TimeUnit;

/** The app's receivers hand screen-off and the brandable call action to the VoIP service, which acts on them. */
@RunWith(RobolectricTestRunner.class)
public class ServiceReceiversTest {

	@Test
	public void screenOffAndCallActionReachTheService() {
		ControllerObservable.getObservable().timeout(30, TimeUnit.SECONDS).blockingFirst();
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<BriaVoipService> sc = Robolectric.buildService(BriaVoipService.class).create();
		shadowOf(Looper.getMainLooper()).idle();
		while (shadowOf(app).getNextStartedService() != null) { }

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		Intent screen = shadowOf(app).getNextStartedService();
		assertEquals("ACTION_INTERACTIVE_STATE_CHANGED", screen.getAction());
		assertFalse(screen.getBooleanExtra("INTERACTIVE_STATE_VALUE", true));
		sc.withIntent(screen).startCommand(0, 1);

		// the receiver's filter names the action alone, so the call action carries its number as an extra
		app.sendBroadcast(new Intent(app.getPackageName() + ".action.CALL").putExtra("number", "5551234"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent call = shadowOf(app).getNextStartedService();
		assertNotNull(call.getStringExtra("EXTRA_INTENT_SOURCE"));
		sc.withIntent(call).startCommand(0, 2);
		Intent activity = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), activity.getComponent().getClassName());
		assertEquals("5551234", activity.getStringExtra("number"));
	}
}
