package com.lanvino.common;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.ControllerObservable;
import com.lanvino.common.modules.framework.ComponentLifecycle;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The tests' shared waits: the app's start, its SIP stack, and polling for a condition. */
public final class AppTests {

	private AppTests() {
	}

	/** Waits (30 s at most) for the controller hub and for its components to be started; returns the hub's Controller. */
	public static Controller start() {
		Controller controller = ControllerObservable.getObservable().timeout(30, TimeUnit.SECONDS).blockingFirst();
		ComponentLifecycle.INSTANCE.track(8388616).filter(e -> e.getState() == 3).timeout(30, TimeUnit.SECONDS).blockingFirst();
		return controller;
	}

	/** Waits (30 s at most) for the SIP stack manager and returns it. */
	public static SipStackManager stack() {
		return SipStackManagerInstanceObservable.getObservable().timeout(30, TimeUnit.SECONDS).blockingFirst();
	}

	/** Polls value, idling the main looper between tries, until it gives neither null nor false; returns that; fails "timed out" after 30 s. */
	public static <T> T await(Callable<T> value) throws Exception {
		return poll(value, true);
	}

	/** As {@link #await}, but leaves the main looper alone, for the tests whose waits never idled it. */
	public static <T> T awaitWithoutIdling(Callable<T> value) throws Exception {
		return poll(value, false);
	}

	/** Sleeps 50 ms, then runs what the main looper holds. */
	public static void idle() throws InterruptedException {
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The one polling loop behind await and awaitWithoutIdling. */
	private static <T> T poll(Callable<T> value, boolean idleMainLooper) throws Exception {
		long end = System.currentTimeMillis() + 30_000;
		T v;
		while ((v = value.call()) == null || Boolean.FALSE.equals(v)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			if (idleMainLooper) {
				shadowOf(Looper.getMainLooper()).idle();
			}
			Thread.sleep(20);
		}
		return v;
	}
}
