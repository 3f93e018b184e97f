package com.lanvino.common.controller.remotedebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.ControllerObservable;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType;
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Remote debug from the app's start: a session shows its notice, and the "call" command places, ends and reports calls. */
@RunWith(RobolectricTestRunner.class)
public class RemoteDebugCallCommandTest {

	@Test
	public void sessionShowsNoticeAndCallCommandRunsCalls() {
		Controller controller = ControllerObservable.getObservable().timeout(30, TimeUnit.SECONDS).blockingFirst();
		SipStackManagerInstanceObservable.getObservable().timeout(30, TimeUnit.SECONDS).blockingFirst();
		RemoteDebugController remoteDebug = RemoteDebugController.getInstance();
		List<EHdaConnectionStatus> statuses = new ArrayList<>();
		remoteDebug.getObservable().attachObserver((message, status) -> statuses.add(status));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);

		StringWriter out = new StringWriter();
		remoteDebug.openSession(out);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(shadowOf(nm).getNotification(ENotificationType.RemoteDebug.ordinal()));

		remoteDebug.executeCommand("call terminate");
		assertEquals("No active calls\n", out.toString());

		remoteDebug.executeCommand("call audio not a number!");
		assertEquals(EHdaConnectionStatus.UNDEFINED, statuses.get(statuses.size() - 1));
		assertEquals(0, Controllers.get().phone.getCallCount());

		remoteDebug.executeCommand("call audio 1234");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, controller.getSipStackManager().getCallManager().getCalls().size());
		out.getBuffer().setLength(0);
		remoteDebug.executeCommand("call terminate");
		assertEquals("Call terminated\n", out.toString());

		out.getBuffer().setLength(0);
		remoteDebug.executeCommand("call dance");
		assertTrue(out.toString().startsWith("Error: Unknown command"));

		remoteDebug.closeSession();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(nm).getNotification(ENotificationType.RemoteDebug.ordinal()));
	}
}
