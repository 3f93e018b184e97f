/*
 * Starts the whole app through AppTests.start, then drives the NotificationsHandler from BriaGraph
 * and inspects Robolectric's shadow NotificationManager. A notification is looked up by the
 * ordinal of its ENotificationType, which serves as its notification id. Idling the main looper
 * runs work that start and the handler posted there. After NotificationsEnabled is switched off,
 * the test polls, because the cancel arrives with a delay. A further missed-call update must then
 * post nothing.
 */
package com.lanvino.common.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** From the app's start: the channels exist, a missed-call notice shows its count, the global switch clears notices. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsHandlerTest {

	@Test
	public void channelsMissedCallNoticeAndGlobalSwitch() throws InterruptedException {
		AppTests.start();
		NotificationsHandler handler = BriaGraph.INSTANCE.getNotificationsHandler();
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Runs the tasks queued on the main looper during start, so channel creation is done
		// before the channels are counted.
		shadowOf(Looper.getMainLooper()).idle();
		// At least 12, so channels added later don't break the check.
		assertTrue(shadowOf(nm).getNotificationChannels().size() >= 12);
		assertNotNull(nm.getNotificationChannel("incoming_calls_channel_id"));

		handler.onMissedCallListUpdated(3);
		Notification missed = shadowOf(nm).getNotification(ENotificationType.MissedCall.ordinal());
		assertNotNull(missed);
		assertEquals("3 missed calls", missed.extras.getString(Notification.EXTRA_TITLE));

		Controllers.get().settings.set(ESetting.NotificationsEnabled, false);
		// a cancel lands no sooner than 1 s after its notice was posted
		long end = System.currentTimeMillis() + 5_000;
		// Idles the main looper so the delayed cancel can run, sleeping 20 ms per round and giving
		// up after 5 s. The assertNull below then fails on a timeout.
		while (shadowOf(nm).getNotification(ENotificationType.MissedCall.ordinal()) != null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertNull(shadowOf(nm).getNotification(ENotificationType.MissedCall.ordinal()));
		// With notifications disabled, a new count of 4 must not bring the notice back.
		handler.onMissedCallListUpdated(4);
		assertNull(shadowOf(nm).getNotification(ENotificationType.MissedCall.ordinal()));
	}
}
