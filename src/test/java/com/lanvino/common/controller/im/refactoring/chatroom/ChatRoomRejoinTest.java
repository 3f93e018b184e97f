package com.lanvino.common.controller.im.refactoring.chatroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.XmppApiMultiUserChat;
import com.counterpath.sdk.XmppMultiUserChat;
import com.counterpath.sdk.pb.Xmpp;
import com.counterpath.sdk.pb.Xmppmultiuserchat;
import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.refactoring.IChatApi;
import com.lanvino.common.controller.im.refactoring.roomdb.ChatRoomRepo;
import com.lanvino.common.controller.im.refactoring.roomdb.LocalRoomInfo;
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom;
import com.lanvino.common.controller.im.refactoring.roomdb.entities.Message;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.sdkwrapper.RegistrationManager;
import com.lanvino.common.sdkwrapper.SipStackManager;

import io.reactivex.observers.TestObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * From the app's start: once bob's account connects, the group chat service makes him group-chat
 * capable and lists carol's room (discovery); he joins it from that list as the join screen does, it is bookmarked,
 * his message is stored sent once (the room's echo is skipped). The IM data restarts (the owner leaves and returns):
 * the room is read back from disk, and when the account connects again it is rejoined (a local joined entry is added)
 * and carol's message arrives.
 * The licence refuses, so bob is enabled and logged in through the app's RegistrationManager (see ChatRoomCreateTest).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomRejoinTest {
	private static final String BOB = "bob@chat.example.com";

	/** Room refuses queries on the main thread. */
	private static <T> T await(Callable<T> value) throws Exception {
		return AppTests.awaitWithoutIdling(() -> Executors.newSingleThreadExecutor().submit(value).get());
	}

	private static List<Message> messages(ChatRoomRepo repo, String key) {
		return repo.getNMessageWithOffsetForChat(repo.getRoomByRoomKey(key).getId(), 0, 10);
	}

	@Test
	public void listedRoomIsJoinedBookmarkedKeptAndRejoined() throws Exception {
		AppTests.start();
		SipStackManager stack = AppTests.stack();
		RegistrationManager registration = stack.getRegistrationManager();
		Controllers c = Controllers.get();
		// carol's room on the service has bob as a member before he connects
		XmppMultiUserChat carols = XmppApiMultiUserChat.get(XmppAccount.create(stack.getSipPhone(),
				new Xmpp.XmppAccountSettings().setUsername("carol").setDomain("chat.example.com"))).newChat();
		carols.join("team", "carol", "", "", new ArrayList<>());
		carols.invite(BOB, "");

		Account bob = AppTests.create(AppTests.template(EAccountType.Xmpp, "bob", "chat.example.com"));
		bob.enable();
		registration.loginAccount(bob);
		await(bob::isRegistered);

		IChatApi chat = c.im.getChatApi();
		await(() -> chat.isGroupChatCapable("XMPP|" + BOB + "|carol@chat.example.com"));
		ChatRoomRepo repo = c.im.getImData().getChatRoomRepo();
		List<LocalRoomInfo> listed = await(() -> repo.getServerRoomList("te").isEmpty() ? null : repo.getServerRoomList("te"));
		assertEquals("team", listed.get(0).getCleanedJid());

		XmppAccount xmpp = chat.getXmppAccount(bob);
		chat.getChatRoomApi().joinRooms(Collections.singletonList(listed.get(0).getCleanedJid()), xmpp);
		ChatRoom room = await(() -> {
			ChatRoom r = repo.getRoomByRoomKey("team");
			return r != null && r.getMembers().containsRemoteAddress("carol@chat.example.com") ? r : null;
		});
		List<Xmppmultiuserchat.RoomBookmark> bookmarks = await(() -> {
			List<Xmppmultiuserchat.RoomBookmark> b = XmppApiMultiUserChat.get(xmpp).getRoomBookmarks();
			return b.isEmpty() ? null : b;
		});
		assertTrue(bookmarks.get(0).getAutojoin());

		chat.sendMessage(room, "hi team");
		await(() -> messages(repo, "team").size() == 1 && messages(repo, "team").get(0).getStatus() == 2);
		Thread.sleep(300);
		assertEquals(1, (int) await(() -> messages(repo, "team").size()));

		// the IM data restarts: the room and its message are read back from disk
		c.settings.setOwner("dave");
		c.im.getImData();
		c.settings.setOwner("");
		ChatRoomRepo reopened = c.im.getImData().getChatRoomRepo();
		assertEquals("hi team", await(() -> messages(reopened, "team")).get(0).getText());
		// the account connects again: the stored room is rejoined (stored again when ready) and carol's message reaches it
		TestObserver<List<ChatRoom>> rejoined = reopened.getOnRoomAddedObservable().test();
		registration.disconnectXmppAcc(bob.getStr(EAccountSetting.Nickname));
		await(() -> !bob.isRegistered());
		registration.loginAccount(bob);
		await(() -> rejoined.valueCount() > 0);
		assertEquals("team", rejoined.values().get(0).get(0).getChatKey());
		carols.sendMessage("welcome back", "");
		// carol's message is stored unread; the rejoined room (not bob's own, with messages) notes the join locally
		List<Message> stored = await(() -> messages(reopened, "team").stream()
				.anyMatch(m -> m.getStatus() == 10 && "welcome back".equals(m.getText())) ? messages(reopened, "team") : null);
		assertTrue(stored.toString(), stored.stream().anyMatch(m -> m.getStatus() == 20));
	}
}
