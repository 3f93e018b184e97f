/*
 * Checks the incoming-call wake lock under Robolectric, where ShadowPowerManager records each wake
 * lock the app creates; the lock is identified by being the latest one recorded after the first
 * call.
 */
package com.lanvino.common.modules.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.PowerManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;

/** The incoming-call wake lock is taken, taken again on a second call, and released. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IncomingCallWakeLockTest {

	@Test
	public void secondCallRestartsTheSameLockAndReleaseFreesIt() {
		Application app = RuntimeEnvironment.getApplication();
		IncomingCallWakeLock.INSTANCE.turnProcessorUpToEleven(app, false);
		// getLatestWakeLock returns the newest lock made through the shadowed PowerManager, which
		// here can only be the one the first call created.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());

		IncomingCallWakeLock.INSTANCE.turnProcessorUpToEleven(app, true);
		// assertSame shows the second call, with the flag set, made no new lock and re-acquired
		// the existing one.
		assertSame(lock, ShadowPowerManager.getLatestWakeLock());
		assertTrue(lock.isHeld());

		IncomingCallWakeLock.INSTANCE.releaseWakeLock();
		assertFalse(lock.isHeld());
	}
}
