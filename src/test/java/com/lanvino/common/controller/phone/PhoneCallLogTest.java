package com.lanvino.common.controller.phone;

import static com.lanvino.common.AppTests.awaitWithoutIdling;
import static org.junit.Assert.assertEquals;

import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.calllog.db.CallLogEntity;
import com.lanvino.common.controller.calllog.db.CallType;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.SipStackManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * From the app's start: calls that end go through CallLogHelper into the local store; the phone
 * state follows the call; the missed-call count drops when read.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneCallLogTest {

	@Test
	public void answeredAndDeclinedCallsAreLogged() throws Exception {
		AppTests.start();
		SipStackManager stack = AppTests.stack();
		Controllers c = Controllers.get();
		c.settings.set(ESetting.CallLogV2, true);
		c.callLog.deleteAllLog();

		// the stack reports an incoming call; the user answers; 5 s later it is hung up
		CallData in = new CallData(901, 1, "", "1001", "example.com");
		in.setCallState(ICallStateObserver.ECallStates.STATE_INCOMING);
		stack.getCallManager().addCall(in);
		assertEquals(IPhoneCtrlEvents.EPhoneState.eIncomingVoipCall, c.phone.getPhoneState());
		c.phone.getCallsApi().answer();
		assertEquals(IPhoneCtrlEvents.EPhoneState.eInCall, c.phone.getPhoneState());
		in.setCallAnswerTimestamp(in.getCallAnswerTimestamp() - 5000);
		c.phone.hangup(901);
		assertEquals(IPhoneCtrlEvents.EPhoneState.eIdle, c.phone.getPhoneState());

		// a second call is declined: a missed call
		CallData missed = new CallData(902, 1, "", "1002", "example.com");
		missed.setCallState(ICallStateObserver.ECallStates.STATE_INCOMING);
		stack.getCallManager().addCall(missed);
		c.phone.incomingVoipCallDeclined(902);

		List<CallLogEntity> log = c.callLog.getApi().getAll()
				.filter(l -> l.size() == 2).timeout(10, TimeUnit.SECONDS).blockingFirst();
		assertEquals(CallType.MISSED, log.get(0).getCallType());
		assertEquals(CallType.INCOMING, log.get(1).getCallType());
		assertEquals(5, log.get(1).getDurationSeconds());
		// the controller's list follows the store's stream: the count changes once the stream delivers
		awaitWithoutIdling(() -> c.callLog.getMissedCallCount() == 1);
		c.callLog.markAllRead();
		awaitWithoutIdling(() -> c.callLog.getMissedCallCount() == 0);
	}
}
