package com.lanvino.common.controller.im.refactoring.chatroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.XmppApiMultiUserChat;
import com.counterpath.sdk.XmppMultiUserChat;
import com.counterpath.sdk.pb.Xmpp;
import com.counterpath.sdk.pb.Xmppmultiuserchat;
import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.refactoring.roomdb.ChatRoomRepo;
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom;
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoomState;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.im.ParticipantsSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * From the app's start: a room made as the room configuration screen makes it (owner, account,
 * name, description, privacy, invitees) is stored under the key the SDK stand-in's service picked, its invitee
 * is invited and joins its member list, and the room on the service has the settings the app filled in (forced
 * persistent), which the stored room follows; destroying it makes every member leave. The licence refuses and
 * disables bob's account: the test enables it and logs it in through the app's RegistrationManager, as
 * AccountsCtrl does behind the check; ChatApi then hands the room handler to the registered account.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomCreateTest {
	private static final String BOB = "bob@chat.example.com";

	/** Room refuses queries on the main thread. */
	private static <T> T await(Callable<T> value) throws Exception {
		return AppTests.awaitWithoutIdling(() -> Executors.newSingleThreadExecutor().submit(value).get());
	}

	@Test
	public void createdRoomIsConfiguredStoredAndInvitesItsMembers() throws Exception {
		AppTests.start();
		SipStackManager stack = AppTests.stack();
		Controllers c = Controllers.get();
		AccountTemplate t = AppTests.template(EAccountType.Xmpp, "bob", "chat.example.com");
		t.set(EAccountSetting.Enabled, true);
		c.accounts.createAccount(t);
		Account bob = c.accounts.getAccounts(a -> "bob".equals(a.getStr(EAccountSetting.UserName))).get(0);
		bob.enable();
		stack.getRegistrationManager().loginAccount(bob);
		await(bob::isRegistered);

		ChatRoom room = new ChatRoom();
		room.setOwners(new ParticipantsSet("XMPP|" + BOB + "|" + BOB));
		room.setAccountId(BOB);
		room.setName("Plans");
		room.setDescription("what we do next");
		room.setPrivateRoom(1);
		room.setInvited(new ParticipantsSet("XMPP|" + BOB + "|carol@chat.example.com"));
		c.im.getChatApi().getChatRoomApi().createRoom(room);

		ChatRoomRepo repo = c.im.getImData().getChatRoomRepo();
		ChatRoom stored = await(() -> {
			List<ChatRoom> rooms = repo.getAllChatRooms().blockingGet();
			return rooms.size() == 1 && rooms.get(0).getMembers().containsRemoteAddress("carol@chat.example.com") ? rooms.get(0) : null;
		});
		assertTrue(stored.getChatKey(), stored.getChatKey().startsWith("room"));
		assertEquals(ChatRoomState.ACTIVE, stored.getState());
		assertTrue(stored.isUserOwner());
		assertTrue(stored.getMembers().containsRemoteAddress(BOB));
		// carol finds the room as the app configured it: named, described, private and kept
		XmppMultiUserChat carols = XmppApiMultiUserChat.get(XmppAccount.create(stack.getSipPhone(),
				new Xmpp.XmppAccountSettings().setUsername("carol").setDomain("chat.example.com"))).newChat();
		carols.join(stored.getChatKey(), "carol", "", "", new ArrayList<>());
		Xmppmultiuserchat.RoomState state = await(() -> "Plans".equals(carols.getRoomInfo().getName()) ? carols.getRoomInfo() : null);
		assertEquals("what we do next", state.getDescription());
		assertFalse(state.isPublic());
		assertTrue(state.isPersistent());
		await(() -> "Plans".equals(repo.getRoomByRoomKey(stored.getChatKey()).getName()));

		// the owner destroys it: the service drops it, every member leaves, the stored room is LEFT
		c.im.getChatApi().getChatRoomApi().destroyRoom(stored.getChatKey());
		await(() -> repo.getRoomByRoomKey(stored.getChatKey()).getState() == ChatRoomState.LEFT);
		assertNull(carols.getRoomInfo());
	}
}
