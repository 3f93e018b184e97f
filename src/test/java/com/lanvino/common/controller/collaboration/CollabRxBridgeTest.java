/*
 * Checks that the reactive conference API works out a subscribed conference's chat room from SDK
 * callbacks. A handler records the conference handle from the subscribe success event. That handle
 * is passed to getXmppAccountInfo, whose result must carry the room JID and the XMPP address from
 * the supplier, and must also reach the info callback. A handle that was never subscribed must end
 * in a CollabConferenceException.
 */
package com.lanvino.common.controller.collaboration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.counterpath.sdk.SipVccsConferenceApi;
import com.counterpath.sdk.handler.SipVccsConferenceHandler;
import com.counterpath.sdk.pb.VccsConference;
import com.lanvino.common.controller.collaboration.rx.exceptions.CollabConferenceException;
import com.lanvino.common.controller.collaboration.rx.impl.ReactiveCollabApiImpl;
import com.lanvino.common.controller.collaboration.utils.CollabXmppChatInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import io.reactivex.observers.TestObserver;
import kotlin.Unit;

/** The Rx bridge over the VCCS callbacks answers a conference's chat room, and fails for an unknown conference. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CollabRxBridgeTest {

	@Test
	public void chatRoomOfSubscribedConferenceArrivesAndUnknownConferenceFails() throws Exception {
		SipVccsConferenceApi api = new SipVccsConferenceApi();
		// The queue holds one handle, so a second subscribe success would make add throw inside
		// the handler.
		BlockingQueue<Integer> handles = new ArrayBlockingQueue<>(1);
		api.addHandler(new SipVccsConferenceHandler.SipVccsConferenceAdapter() {
			@Override
			public int onSubscribeSuccess(int accountId, VccsConference.OnSubscribe event) {
				handles.add(event.getConferenceHandle());
				return 0;
			}
		});
		// A one-element array lets the lambda record the info it is handed.
		CollabXmppChatInfo[] seen = {null};
		ReactiveCollabApiImpl rx = new ReactiveCollabApiImpl(api, () -> "me@xmpp.example", info -> {
			seen[0] = info;
			return Unit.INSTANCE;
		});
		int account = api.createAccount("wss://bridge.example:8990/vccs", "sales", "me", "pw", "Me", "me@xmpp.example");
		api.enable(account);
		Thread.sleep(200);
		api.subscribe(account, "ROOM42", "Me", "me@sip.example", 19);
		// poll yields null after five seconds, and unboxing that into int throws a
		// NullPointerException, which fails the test.
		int handle = handles.poll(5, TimeUnit.SECONDS);

		CollabXmppChatInfo info = rx.getXmppAccountInfo(account, handle, true).timeout(5, TimeUnit.SECONDS).blockingGet();
		assertEquals("room42@conference.bridge.example", info.getRoomJid());
		assertEquals("me@xmpp.example", info.getXmppAddress());
		assertEquals(info, seen[0]);

		TestObserver<CollabXmppChatInfo> unknown = rx.getXmppAccountInfo(account, handle + 1000, false).test();
		assertTrue(unknown.awaitTerminalEvent(5, TimeUnit.SECONDS));
		unknown.assertError(e -> e instanceof CollabConferenceException && e.getMessage().contains("not subscribed"));
	}
}
