/*
 * Waits for the controller and creates the VoIP service, then goes through three rounds. Each
 * round sends a broadcast, idles the main looper, takes the service intent the receiver started,
 * and hands it to the service with a rising start id. Screen-off must become an interactive-state
 * intent with a false value. The call action must open the main activity with the number. A
 * do-not-disturb change during an answered call must open the call screen. Before the first and
 * third broadcasts the shadow's queues of started intents are drained, so each check reads only
 * what that broadcast caused.
 */
package com.lanvino.voip.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.ControllerObservable;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.framework.ComponentLifecycle;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.voip.ui.call.CallActivity;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.TimeUnit;

/** The app's receivers hand screen-off, the brandable call action and do-not-disturb to the VoIP service, which acts on them. */
@RunWith(RobolectricTestRunner.class)
public class ServiceReceiversTest {

	@Test
	public void screenOffAndCallActionReachTheService() {
		// Blocks up to 30 seconds for the first controller that is emitted.
		Controller controller = ControllerObservable.getObservable().timeout(30, TimeUnit.SECONDS).blockingFirst();
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<BriaVoipService> sc = Robolectric.buildService(BriaVoipService.class).create();
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedService removes what it returns, so this empty loop drains the services
		// started during creation, and the next read is the screen-off one.
		while (shadowOf(app).getNextStartedService() != null) { }

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		Intent screen = shadowOf(app).getNextStartedService();
		assertEquals("ACTION_INTERACTIVE_STATE_CHANGED", screen.getAction());
		// The default is true, so the check fails both when the extra is missing and when it is
		// true.
		assertFalse(screen.getBooleanExtra("INTERACTIVE_STATE_VALUE", true));
		// Start ids rise 1, 2, 3 across the three commands.
		sc.withIntent(screen).startCommand(0, 1);

		// the receiver's filter names the action alone, so the call action carries its number as an extra
		app.sendBroadcast(new Intent(app.getPackageName() + ".action.CALL").putExtra("number", "5551234"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent call = shadowOf(app).getNextStartedService();
		// The receiver's intent must name its source; the service then turns it into a
		// main-activity start carrying the number.
		assertNotNull(call.getStringExtra("EXTRA_INTENT_SOURCE"));
		sc.withIntent(call).startCommand(0, 2);
		Intent activity = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), activity.getComponent().getClassName());
		assertEquals("5551234", activity.getStringExtra("number"));

		// do-not-disturb changes during a call while the app lacks policy access: the service shows the call screen
		ComponentLifecycle.INSTANCE.track(8388616).filter(e -> e.getState() == 3).timeout(30, TimeUnit.SECONDS).blockingFirst();
		// An incoming call is put straight into the call manager and then answered, so a call is
		// in progress when the filter changes.
		CallData in = new CallData(901, 1, "", "1001", "example.com");
		in.setCallState(ICallStateObserver.ECallStates.STATE_INCOMING);
		controller.getSipStackManager().getCallManager().addCall(in);
		Controllers.get().phone.getCallsApi().answer();
		Controllers.get().settings.set(ESetting.DoNotDisturbDialogShow, false);
		shadowOf(Looper.getMainLooper()).idle();
		// Drains both the started-service and started-activity queues filled so far, so the reads
		// below see only what the filter change causes.
		while (shadowOf(app).getNextStartedService() != null || shadowOf(app).getNextStartedActivity() != null) { }
		app.sendBroadcast(new Intent(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent dnd = shadowOf(app).getNextStartedService();
		assertEquals("DND_STATE_CHANGED", dnd.getAction());
		sc.withIntent(dnd).startCommand(0, 3);
		shadowOf(Looper.getMainLooper()).idle();
		// The activity started in this round must be the call screen, not the main activity.
		assertEquals(CallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
