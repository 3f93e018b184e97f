/*
 * Checks the start-up that Robolectric triggers by creating the manifest's Application. Component
 * 1 is already at state 3 when the test body runs. The controller hub and the SIP stack manager
 * then arrive through their observables within 30 seconds, and the hub holds that same stack. The
 * test drives the licence controller's ready callback and waits for its refusal. Last, it lists
 * the broadcast receivers registered on the application by class name.
 */
package com.lanvino.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.ControllerObservable;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.license.ILicenseCtrlObserver;
import com.lanvino.common.modules.framework.ComponentLifecycle;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The manifest's Application starts the app, the controller hub and the SIP stack; the licence stays refused.
 * One app start per JVM: the hub's singletons outlive a test, so the start is checked in one test.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationStartTest {

	@Test
	public void appStartBringsUpControllerHubAndStackWithLicenceRefused() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof BriaApplication);
		assertEquals(3, ComponentLifecycle.INSTANCE.getLastState(1));

		// blockingFirst holds the test thread until the hub is published, and the timeout turns a
		// hang into a failure after 30 seconds.
		Controller controller = ControllerObservable.getObservable().timeout(30, TimeUnit.SECONDS).blockingFirst();
		assertEquals(3, ComponentLifecycle.INSTANCE.getLastState(8));
		assertNotNull(Controllers.get());
		assertSame(controller, Controllers.get().base);

		SipStackManager stack = SipStackManagerInstanceObservable.getObservable().timeout(30, TimeUnit.SECONDS).blockingFirst();
		// Waits until component 8388616 reports state 3, as AppTests.start does, before comparing
		// the hub's stack manager with the published one.
		ComponentLifecycle.INSTANCE.track(8388616).filter(e -> e.getState() == 3).timeout(30, TimeUnit.SECONDS).blockingFirst();
		assertSame(stack, controller.getSipStackManager());

		CountDownLatch refused = new CountDownLatch(1);
		controller.getLicenseCtrl().getObservable().attachObserver(new ILicenseCtrlObserver() {
			@Override public void onLicenseNotAllowed() { refused.countDown(); }
			@Override public void onSdkLicenseValidateFailure(String key, String pass) { }
		});
		// The observer is attached before onReadyCtrl runs so the refusal cannot be missed. The
		// latch accepts the callback from any thread, and the test fails if it takes more than 10
		// seconds.
		controller.getLicenseCtrl().onReadyCtrl();
		assertTrue(refused.await(10, TimeUnit.SECONDS));
		assertFalse(Controllers.get().license.isLicensed());

		// The integration receivers and the lifetime receiver are registered; DND once the controller is out.
		shadowOf(Looper.getMainLooper()).idle();
		// Idling the main looper first runs registrations that were posted to it. Only simple
		// class names are compared, and containsAll lets other receivers be registered as well.
		Set<String> receivers = new HashSet<>();
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			receivers.add(w.getBroadcastReceiver().getClass().getSimpleName());
		}
		assertTrue(receivers.toString(), receivers.containsAll(Arrays.asList("BrandableCallActionReceiver",
				"ScreenOnOffReceiver", "ConnectivityReceiver", "DoNotDisturbReceiver", "BackgroundForegroundScreenOffReceiver")));
	}
}
