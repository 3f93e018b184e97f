/*
 * Attaches a push observer that records the handle from the push-test callback. It then sends a
 * receive broadcast carrying a tunnel-test event and checks that the receiver started the GCM
 * intent service. Finally it runs that service with the recorded intent and checks the handle. The
 * latch and the one-element array carry the callback's result from whichever thread calls it back
 * to the test thread.
 */
package com.lanvino.voip.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.push.IPushCtrlObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A GCM broadcast goes through the receiver to the listener service and, parsed, reaches the push controller. */
@RunWith(RobolectricTestRunner.class)
public class GcmPushDeliveryTest {

	@Test
	public void gcmBroadcastReachesPushController() throws Exception {
		AppTests.start();
		CountDownLatch tested = new CountDownLatch(1);
		// A one-element array lets the anonymous observer store the handle; the latch's countDown
		// after the write makes it visible to the test thread once await returns.
		String[] handle = new String[1];
		Observables.get().push.attachObserver(new IPushCtrlObserver() {
			@Override public void onStrettoAccountStatusChange(Account account, EStrettoAccountStatus status) { }
			@Override public void onPushTestStatus(boolean isSuccess, String pnsHandle) { handle[0] = pnsHandle; tested.countDown(); }
			@Override public void onPushInitiatedShutdown() { }
		});

		Application app = RuntimeEnvironment.getApplication();
		// The testPushID extra is the value expected back as the handle.
		Intent received = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("from", "12345").putExtra("event", "tunnelTest").putExtra("testPushID", "t-7");
		app.sendOrderedBroadcast(received, null); // GCM's broadcasts are ordered: the receiver sets their result
		// Idling the main looper delivers the broadcast; the shadow records the receiver's service
		// start instead of running it.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService_new.class.getName(), started.getComponent().getClassName());

		// Robolectric does not run started services by itself, so the recorded intent is used to
		// create the service and deliver start id 1.
		Robolectric.buildService(GcmIntentService_new.class, started).create().startCommand(0, 1);
		// Waits up to 10 seconds; false means the callback never came.
		assertTrue(tested.await(10, TimeUnit.SECONDS));
		assertEquals("t-7", handle[0]);
	}
}
