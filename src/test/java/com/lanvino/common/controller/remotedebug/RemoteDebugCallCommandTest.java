/*
 * Runs one remote debug session end to end on the started app. Replies go to a StringWriter that
 * the test clears before most commands, so each assert sees only that command's output. The shadow
 * notification manager shows the remote debug notice while the session is open and no notice after
 * closeSession. The "call" command is driven through several paths. These are: nothing to end, a
 * malformed number, an outgoing call that cannot start, answering and ending an incoming call
 * added straight to the stack's call manager, and an unknown subcommand.
 */
package com.lanvino.common.controller.remotedebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.SipStackManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/** Remote debug from the app's start: a session shows its notice, and the "call" command places, answers, ends and reports calls. */
@RunWith(RobolectricTestRunner.class)
public class RemoteDebugCallCommandTest {

	@Test
	public void sessionShowsNoticeAndCallCommandRunsCalls() {
		AppTests.start(); // every controller has the stack
		SipStackManager stack = AppTests.stack();
		shadowOf(Looper.getMainLooper()).idle(); // the notifications handler takes the controllers on the main thread
		RemoteDebugController remoteDebug = RemoteDebugController.getInstance();
		List<EHdaConnectionStatus> statuses = new ArrayList<>();
		// Records the status of every observer event, so the last entry is what the latest command
		// reported.
		remoteDebug.getObservable().attachObserver((message, status) -> statuses.add(status));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);

		StringWriter out = new StringWriter();
		remoteDebug.openSession(out);
		// The notice is looked up only after the main looper has run its pending work.
		shadowOf(Looper.getMainLooper()).idle();
		// The notification id is the ordinal of ENotificationType.RemoteDebug.
		assertNotNull(shadowOf(nm).getNotification(ENotificationType.RemoteDebug.ordinal()));

		remoteDebug.executeCommand("call terminate");
		// The writer was not cleared before this, so openSession itself wrote nothing to it.
		assertEquals("No active calls\n", out.toString());

		// With angle brackets around the number, no call is placed and the last reported status is
		// UNDEFINED.
		remoteDebug.executeCommand("call audio <1234>");
		assertEquals(EHdaConnectionStatus.UNDEFINED, statuses.get(statuses.size() - 1));
		assertEquals(0, Controllers.get().phone.getCallCount());

		// the licence server refuses, so no account registers and an outgoing call fails with the phone's reason
		out.getBuffer().setLength(0);
		remoteDebug.executeCommand("call audio 1234");
		assertEquals("No account is active\nCall failed to start\n", out.toString());

		// an incoming call from the stack is answered, then hung up
		CallData in = new CallData(901, 1, "", "1001", "example.com");
		// Marked incoming before it is added, so "call answer" finds a call to answer.
		in.setCallState(ICallStateObserver.ECallStates.STATE_INCOMING);
		stack.getCallManager().addCall(in);
		out.getBuffer().setLength(0);
		remoteDebug.executeCommand("call answer");
		assertEquals("Call answered\n", out.toString());
		// Answering moves the phone controller to eInCall.
		assertEquals(IPhoneCtrlEvents.EPhoneState.eInCall, Controllers.get().phone.getPhoneState());
		out.getBuffer().setLength(0);
		remoteDebug.executeCommand("call terminate");
		assertEquals("Call terminated\n", out.toString());
		// After terminate the call count is back to zero, so the call has left the phone
		// controller.
		assertEquals(0, Controllers.get().phone.getCallCount());

		out.getBuffer().setLength(0);
		remoteDebug.executeCommand("call dance");
		// Only the prefix is checked; the rest of the error text may vary.
		assertTrue(out.toString().startsWith("Error: Unknown command"));

		remoteDebug.closeSession();
		shadowOf(Looper.getMainLooper()).idle();
		// Once the main looper has run, the notice is gone.
		assertNull(shadowOf(nm).getNotification(ENotificationType.RemoteDebug.ordinal()));
	}
}
