/*
 * Walks one room lifecycle through the main activity: the registered account creates a room, a
 * second XMPP account on the same SDK phone invites it into a room of its own, and the rooms tab
 * then archives one room and leaves the other. Rooms are read back from the ChatRoomRepo with
 * blocking calls on the io scheduler, and waits poll with await because the SDK, the database and
 * the UI all answer asynchronously. The rooms list is laid out before each long press, and every
 * action is confirmed with the dialog's positive button.
 */
package com.lanvino.voip.ui.main.im.chatroom;

import static com.lanvino.voip.ui.main.im.ImTests.await;
import static org.junit.Assert.assertEquals;

import android.arch.core.executor.ArchTaskExecutor;
import android.arch.core.executor.DefaultTaskExecutor;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.XmppApiMultiUserChat;
import com.counterpath.sdk.XmppMultiUserChat;
import com.counterpath.sdk.pb.Xmpp;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.refactoring.roomdb.ChatRoomRepo;
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoomState;
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom;
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.im.ConversationListPresenter;
import com.lanvino.voip.ui.main.im.ConversationListScreen;
import com.lanvino.voip.ui.main.im.ImTests;

import io.reactivex.schedulers.Schedulers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

/** A room's members are listed; from the rooms tab the owner archives a room (destroyed on the server, kept here); a member leaves Bob's room. */
@RunWith(RobolectricTestRunner.class)
public class RoomListActionsTest {

    @Test
    public void membersListedOwnerArchivesMemberLeaves() throws Exception {
        // Starts the app with an existing conversation; the repo is the one the rooms tab reads.
        ChatRoomRepo repo = ImTests.startWithBobsConversation().getChatRoomRepo();
        Account alice = ImTests.registerAlice();
        ClientConfig.get().allowDevMode(true); // the room's members item is a debug one
        // A second account made straight on the SDK phone, so it can own a room and send the
        // invitation.
        XmppAccount bob = XmppAccount.create(SipStackManagerInstanceObservable.getObservable().blockingFirst().getSipPhone(),
                new Xmpp.XmppAccountSettings().setUsername("bob").setDomain("example.com"));
        // It has to be enabled before it can join or invite.
        bob.enable();
        MainActivity activity = ImTests.openMessagesTab();
        ScreenManager screens = activity.getScreenManager();

        // Alice's own room, made with the room screen
        ImTests.createTeamRoom(screens, Collections.singletonList(ImTests.BOB));
        // The room's menu lists its members (the first commit's fixed debug members of the first account)
        ImTests.addBuddies(alice, "member1@203.0.113.5", "member3@203.0.113.5", "member5@203.0.113.5");
        // Opens the members screen through the menu item that dev mode makes available.
        screens.getTopScreen().getToolbar().getMenu().performIdentifierAction(R.id.mi_chat_room_members, 0);
        await(() -> screens.getTopScreen() instanceof ChatRoomMembersScreen);
        RecyclerView members = activity.findViewById(R.id.chat_room_members_screen_recycler_view);
        // Exactly the three buddies added above are expected as members.
        await(() -> members.getAdapter().getItemCount() == 3);
        // Bob's room, to which he invites Alice (the app accepts invitations)
        XmppMultiUserChat bobs = XmppApiMultiUserChat.get(bob).newChat();
        // Joining with the nickname "bob" creates the room before the invitation is sent from it.
        bobs.join("", "bob", "", "", Collections.emptyList());
        bobs.invite("alice@example.com", "");
        // The accepted invitation adds a second room alongside the created one.
        await(() -> rooms(repo).size() == 2);

        // Robolectric filters the list on the calling (main) thread, a device on the filter's worker thread,
        // where the rooms tab may read its database
        ArchTaskExecutor.getInstance().setDelegate(new DefaultTaskExecutor() {
            @Override
            public boolean isMainThread() {
                return false;
            }
        });
        // Shows the messages tab again, since the members screen is on top.
        activity.showTab(MainActivity.ETab.MESSAGES, null);
        await(() -> screens.getTopScreen() instanceof ConversationListScreen);
        ((TabLayout) activity.findViewById(R.id.conversation_list_screen_tabs)).getTabAt(2).select();
        RecyclerView list = activity.findViewById(R.id.conversation_list_screen_recycler_view);
        // Both rooms must be listed before a row is chosen by position.
        await(() -> list.getAdapter().getItemCount() == 2);
        ConversationListScreen screen = (ConversationListScreen) screens.getTopScreen();

        // The order of the two rows is not fixed, so the owned room's row is found from the data
        // provider: 0 when the first item is owned, otherwise 1.
        int own = ((ConversationListPresenter) screen.getPresenter()).getDataProvider().getItemAt(0).isUserOwner ? 0 : 1;
        choose(list, own, R.id.chat_option_archive_chat_room);
        // Archiving moves the owned room to LEFT.
        await(() -> room(repo, true).getState() == ChatRoomState.LEFT);
        // The archived room still counts, so the local store keeps both rooms.
        assertEquals(2, rooms(repo).size());

        // 1 - own is the other row, the room of the second account.
        choose(list, 1 - own, R.id.chat_option_leave_chat_room);
        await(() -> room(repo, false).getState() == ChatRoomState.LEFT);
        // Leaving also keeps the room stored, so the count is still 2.
        assertEquals(2, rooms(repo).size());
    }

    /**
     * Lays the list out, long-presses the row, picks the action, then confirms it in the latest
     * dialog.
     */
    private static void choose(RecyclerView list, int row, int action) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // The view holder for the row exists only after the layout on the line before.
        ImTests.longPressAndChoose(list, row, action);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static List<ChatRoom> rooms(ChatRoomRepo repo) {
        // Subscribing on io keeps the database query off the main thread; blockingGet then waits
        // for the result.
        return repo.getAllChatRooms().subscribeOn(Schedulers.io()).blockingGet();
    }

    /**
     * Returns the first stored room whose ownership matches, or null when none does.
     */
    private static ChatRoom room(ChatRoomRepo repo, boolean owned) {
        for (ChatRoom room : rooms(repo)) {
            if (room.isUserOwner() == owned) {
                return room;
            }
        }
        return null;
    }
}
