/*
 * Drives the app's shutdown end to end under Robolectric, playing the parts the platform would. It
 * destroys the activity after die() has asked it to finish, and it hands the module's service the
 * shutdown intent that die() starts. Lifecycle events of components 1 and 8 are recorded as
 * "id:state" strings. A security manager turns System.exit into a thrown exception, so the JVM
 * survives to check the order.
 */
package com.lanvino.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.modules.framework.ComponentLifecycle;
import com.counterpath.sdk.android.SipPhoneAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;

/**
 * die() finishes the living activity and waits for it, asks the service to shut down and waits for its
 * state 6, then tears down the hub (8 → 6) before the app publishes 6 and exits (the exit is caught here).
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationShutdownTest {

	@Test
	public void dieWaitsForActivityAndServiceThenTearsDownInOrder() {
		BriaApplication app = (BriaApplication) RuntimeEnvironment.getApplication();
		AppTests.start();
		SipPhoneAndroid sdk = AppTests.stack().getSipPhone();

		ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create();
		ServiceController<? extends Service> service = Robolectric.buildService(ModuleClassFinder.instance.getServiceClass()).create();
		assertEquals(3, ComponentLifecycle.INSTANCE.getLastState(4194320));

		List<String> events = new ArrayList<>();
		Observable.merge(ComponentLifecycle.INSTANCE.track(1).map(e -> "1:" + e.getState()),
				ComponentLifecycle.INSTANCE.track(8).map(e -> "8:" + e.getState())).skip(2).subscribe(events::add);
		boolean[] exited = {false};
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			// Every permission is allowed, so installing this manager blocks nothing but the exit.
			@Override public void checkPermission(Permission perm) { }
			@Override public void checkExit(int status) { exited[0] = true; throw new SecurityException("exit " + status); }
		});
		try {
			// die() only requests the steps: right after it returns, the activity is finishing and
			// no tracked component has moved yet.
			app.die();
			assertTrue(activity.get().isFinishing());
			assertTrue(events.isEmpty());
			// Destroying the activity and idling the main looper lets die() go on to start the
			// service shutdown intent.
			activity.destroy();
			shadowOf(Looper.getMainLooper()).idle();

			Intent stop = shadowOf(app).getNextStartedService();
			assertNotNull(stop);
			assertEquals("COMMAND_SHUT_DOWN", stop.getAction());
			assertTrue(events.isEmpty());
			// Delivering the intent and destroying the service completes its shutdown. The next
			// idle runs the rest of die(), which ends in System.exit and so throws out of idle().
			service.withIntent(stop).startCommand(0, 1);
			service.destroy();
			try {
				shadowOf(Looper.getMainLooper()).idle();
			} catch (SecurityException expected) {
				// System.exit(0) at the end of die()
			}
		} finally {
			// Restored in finally so that a failed assertion does not leave exits blocked for
			// later tests in the same JVM.
			System.setSecurityManager(old);
		}
		assertTrue(exited[0]);
		assertEquals("1:4", events.get(0));
		// The event list is the failure message, so a wrong order shows the whole recorded
		// sequence.
		assertTrue(events.toString(), events.indexOf("8:6") > 0);
		assertEquals(events.toString(), "1:6", events.get(events.size() - 1));
		// The stack's SDK instance went with the hub
		assertTrue(sdk.isDestroyed());
	}
}
