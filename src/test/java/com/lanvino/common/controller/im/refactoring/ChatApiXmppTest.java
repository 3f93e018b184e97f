package com.lanvino.common.controller.im.refactoring;

import static com.lanvino.common.AppTests.await;
import static org.junit.Assert.assertEquals;

import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.XmppApiChat;
import com.counterpath.sdk.pb.Xmpp;
import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData;
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData;
import com.lanvino.common.sdkwrapper.SipStackManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * 1:1 XMPP chat from the app's start through the SDK stand-in: a message from another user is stored unread in
 * the conversation with that user, and a reply goes out through the stand-in and is marked sent. The licence
 * stand-in refuses, so no account registers: the test hands the app's chat handler and the user's stand-in
 * XMPP account to ChatApi itself, as ChatApi does once an account registers.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatApiXmppTest {

	private static XmppAccount connected(SipStackManager stack, String user) {
		XmppAccount account = XmppAccount.create(stack.getSipPhone(), new Xmpp.XmppAccountSettings().setUsername(user).setDomain("chat.example.com"));
		account.enable();
		return account;
	}

	@Test
	public void receivedMessageIsStoredUnreadAndReplyIsSent() throws Exception {
		AppTests.start();
		SipStackManager stack = AppTests.stack();
		ChatApi chat = (ChatApi) Controllers.get().im.getChatApi();
		IImData data = Controllers.get().im.getImData();
		XmppAccount bob = connected(stack, "bob");
		XmppApiChat.get(bob).addHandler(chat);

		XmppApiChat.get(connected(stack, "alice")).sendMessage("bob@chat.example.com", "hi bob");
		ImConversationData conversation = await(() -> {
			ImConversationData c = data.getConversationByRemoteKeyAndType("XMPP|bob@chat.example.com|alice@chat.example.com", 1);
			return c != null && c.getId() != null && data.getLastMessageForConversation(c.getId()) != null ? c : null;
		});
		InstantMessageData received = data.getLastMessageForConversation(conversation.getId());
		assertEquals("hi bob", received.getMessage());
		assertEquals(10, received.getStatus());
		assertEquals(1, data.getNumberOfUnreadMessagesForConversation(conversation.getId()));

		chat.send(conversation, "hi alice", bob);
		// stored pending (1), then marked sent (2) on the stand-in's delivery event
		await(() -> {
			InstantMessageData m = data.getLastMessageForConversation(conversation.getId());
			return m != null && "hi alice".equals(m.getMessage()) && m.getStatus() == 2;
		});
	}
}
