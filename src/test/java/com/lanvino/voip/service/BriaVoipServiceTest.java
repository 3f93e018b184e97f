/*
 * Starts the app, creates the VoIP service through Robolectric, and checks its lifecycle state,
 * its static instance and its foreground notification. It then sends a shut-down command and
 * checks that the service stops itself and that the instance is cleared once it is destroyed.
 */
package com.lanvino.voip.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lanvino.common.AppTests;
import com.lanvino.common.modules.framework.ComponentLifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The VoIP service starts, publishes its states, goes foreground with its status notice and shuts down on command. */
@RunWith(RobolectricTestRunner.class)
public class BriaVoipServiceTest {

	@Test
	public void startsForegroundAndShutsDownOnCommand() {
		AppTests.start();
		ServiceController<BriaVoipService> sc = Robolectric.buildService(BriaVoipService.class).create();
		BriaVoipService service = sc.get();
		// Right after create, the last state the lifecycle registry records for that component id
		// must be 3.
		assertEquals(3, ComponentLifecycle.INSTANCE.getLastState(4194320));
		assertSame(service, BriaVoipService.get());

		// Queued main-looper tasks run before the notification check.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(shadowOf(service).getLastForegroundNotification());

		// Start id 1; the command's effect is checked only after the main looper runs again.
		sc.withIntent(new Intent("COMMAND_SHUT_DOWN")).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(service).isStoppedBySelf());
		sc.destroy();
		// After destroy, the static accessor returns null.
		assertEquals(null, BriaVoipService.get());
	}
}
