package com.lanvino.common.controller.im.refactoring.chatroom;

import static org.junit.Assert.assertEquals;

import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.XmppApiMultiUserChat;
import com.counterpath.sdk.XmppMultiUserChat;
import com.counterpath.sdk.pb.Xmpp;
import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.im.refactoring.roomdb.ChatRoomRepo;
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom;
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoomState;
import com.lanvino.common.controller.im.refactoring.roomdb.entities.Message;
import com.lanvino.common.sdkwrapper.SipStackManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * From the app's start: through the SDK stand-in, another user's room invites the user; the app
 * stores the room and joins it, a message from the room is stored unread, leaving marks the room LEFT.
 * The licence stand-in refuses, so no account registers: the test hands the app's room handler to the user's
 * XMPP account itself, as ChatApi does once an account registers.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomApiTest {

	/** Room refuses queries on the main thread. */
	private static <T> T off(Callable<T> work) throws Exception {
		return Executors.newSingleThreadExecutor().submit(work).get();
	}

	/** Waits as AppTests does, with each try off the main thread. */
	private static <T> T await(Callable<T> value) throws Exception {
		return AppTests.awaitWithoutIdling(() -> off(value));
	}

	private static XmppAccount account(SipStackManager stack, String user) {
		return XmppAccount.create(stack.getSipPhone(), new Xmpp.XmppAccountSettings().setUsername(user).setDomain("chat.example.com"));
	}

	@Test
	public void invitedRoomIsJoinedStoredMessagedAndLeft() throws Exception {
		AppTests.start();
		SipStackManager stack = AppTests.stack();
		Controllers c = Controllers.get();
		ChatRoomApi rooms = c.im.getChatApi().getChatRoomApi();
		ChatRoomRepo repo = c.im.getImData().getChatRoomRepo();
		XmppApiMultiUserChat.get(account(stack, "bob")).addHandler(rooms.getChatHandler());

		XmppMultiUserChat carols = XmppApiMultiUserChat.get(account(stack, "carol")).newChat();
		carols.join("team", "carol", "", "", new ArrayList<>());
		carols.invite("bob@chat.example.com", "");
		ChatRoom room = await(() -> {
			List<ChatRoom> stored = repo.getAllChatRooms().blockingGet();
			// joined: the member list the room sent holds the user
			return stored.size() == 1 && stored.get(0).getMembers().containsRemoteAddress("bob@chat.example.com") ? stored.get(0) : null;
		});
		assertEquals("bob@chat.example.com", room.getAccountId());
		assertEquals(ChatRoomState.ACTIVE, room.getState());

		carols.sendMessage("hello team", "");
		Message received = await(() -> repo.getLastMessageForChatRoom(room.getId()).blockingGet());
		assertEquals("hello team", received.getText());
		assertEquals(10, received.getStatus());
		assertEquals(1, (int) off(() -> repo.getNumberOfUnreadMessagesForChatRoom(room.getId()).blockingGet()));

		rooms.leaveRoom(room.getChatKey());
		await(() -> repo.getRoomByRoomKey(room.getChatKey()).getState() == ChatRoomState.LEFT);
	}
}
