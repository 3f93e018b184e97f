/*
 * Tests that ParsedPushMessage turns Firebase RemoteMessage data and plain Bundles into one typed
 * message with a caller, contents and session data. Legacy payloads carry a single English
 * sentence under a key, and the type, caller and contents are taken out of that text. Structured
 * payloads carry an event name plus a nested data bundle. toBundle followed by parseFromBundle
 * must give back the same fields, whether the bundle is nested or flattened.
 */
package com.lanvino.common.controller.push;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Push payloads, legacy English text or structured data, become one message model. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ParsedPushMessageTest {

	@Test
	public void legacyTextFromFirebaseGivesEventCallerAndContents() {
		Bundle bundle = new Bundle();
		// The caller "Bob (1001)" and the contents "see you at 5" are split out of this one
		// sentence, as the asserts below check.
		bundle.putString("IM", "IM from Bob (1001) see you at 5");
		ParsedPushMessage message = ParsedPushMessage.parseFromRemoteMessage(new RemoteMessage(bundle));

		assertEquals(ParsedPushMessage.TYPE_MESSAGE, message.getType());
		assertEquals("Bob (1001)", message.getCaller());
		assertEquals("see you at 5", message.data.contents);

		bundle = new Bundle();
		bundle.putString("Call", "Missed Call from 5551234");
		message = ParsedPushMessage.parseFromBundle(bundle);
		// "Missed Call from" also holds "Call from"; the later row wins.
		assertEquals(ParsedPushMessage.TYPE_MISSED, message.getType());
		assertEquals("5551234", message.getCaller());
		// With nothing after the number, contents is an empty string, not null.
		assertEquals("", message.data.contents);
	}

	@Test
	public void structuredMessageSurvivesBundleRoundTrip() {
		Bundle data = new Bundle();
		data.putString("id", "s-42");
		data.putString("fromUser", "alice");
		data.putString("newMessageCount", "3");
		Bundle bundle = new Bundle();
		bundle.putString("event", "tunnelInvite");
		bundle.putString("accountUUID", "u-1");
		// Stored as an int, not a string; timeToLive reads it back as 30.
		bundle.putInt("time_to_live", 30);
		bundle.putBundle("data", data);

		ParsedPushMessage message = ParsedPushMessage.parseFromBundle(bundle);
		assertEquals(ParsedPushMessage.TYPE_PUBLIC_PUSH_INVITE, message.getType());
		assertEquals(30, message.timeToLive);
		// This invite with a time to live of 30 counts as high priority.
		assertEquals(true, message.isHighPriority());

		// Both bundle shapes, false for nested and true for flattened, must parse back to the same
		// caller, session id, count, time to live and account.
		for (boolean flatten : new boolean[] {false, true}) {
			ParsedPushMessage copy = ParsedPushMessage.parseFromBundle(message.toBundle(flatten));
			assertEquals("alice", copy.getCaller());
			assertEquals("s-42", copy.data.sessionId);
			// "3" was stored as a string in the data bundle and comes back as the int 3.
			assertEquals(3, copy.data.getNewMessages());
			assertEquals(30, copy.timeToLive);
			assertEquals("u-1", copy.accountUUID);
		}
	}
}
