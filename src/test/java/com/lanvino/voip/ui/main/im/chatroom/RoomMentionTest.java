package com.lanvino.voip.ui.main.im.chatroom;

import static com.lanvino.voip.ui.main.im.ImTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Filterable;
import android.widget.MultiAutoCompleteTextView;

import com.counterpath.sdk.XmppApiRoster;
import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.refactoring.roomdb.ChatRoomRepo;
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.im.ImTests;

import io.reactivex.schedulers.Schedulers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** In a room made on the SDK stand-in with a registered account, "@" and a letter offers the members (not other buddies), of more than five too; the pick goes out in the message; a member who becomes a buddy later is offered. */
@RunWith(RobolectricTestRunner.class)
public class RoomMentionTest {
    @Test
    public void roomMemberIsMentionedInTheSentMessage() throws Exception {
        ChatRoomRepo rooms = ImTests.startWithBobsConversation().getChatRoomRepo();
        Account alice = ImTests.registerAlice();
        String[] five = {"aaron@example.com", "abby@example.com", "adam@example.com", "alan@example.com", "amy@example.com"};
        ImTests.addBuddies(alice, five[0], five[1], five[2], five[3], five[4], "bob@example.com", "boris@example.com"); // Boris is not in the room
        MainActivity activity = ImTests.openMessagesTab();
        ScreenManager screens = activity.getScreenManager();

        List<String> members = new ArrayList<>(Arrays.asList(ImTests.BOB, "XMPP|alice@example.com|carol@example.com"));
        for (String jid : five) {
            members.add("XMPP|alice@example.com|" + jid); // five members before Bob
        }
        ImTests.createTeamRoom(screens, members);
        await(() -> rooms.getAllChatRooms().subscribeOn(Schedulers.io()).blockingGet().get(0).getMembers().size() == 8);
        ChatRoom room = rooms.getAllChatRooms().subscribeOn(Schedulers.io()).blockingGet().get(0);

        MultiAutoCompleteTextView input = activity.findViewById(R.id.compose_message_text);
        // the drop-down shows only in a visible, focused window
        ReflectionHelpers.callInstanceMethod(input.getViewRootImpl(), "handleAppVisibility", ClassParameter.from(boolean.class, true));
        ((ShadowViewRootImpl) Shadow.extract(input.getViewRootImpl())).callWindowFocusChanged(true);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        input.requestFocus();
        input.setText("hi @");
        input.setSelection(4);
        input.getText().insert(4, "b"); // typed at the cursor
        await(input::isPopupShowing);
        assertEquals(1, input.getAdapter().getCount());
        assertEquals("@bob", input.getAdapter().getItem(0).toString());
        input.setListSelection(0);
        input.performCompletion();
        assertEquals("hi @bob ", input.getText().toString());

        activity.findViewById(R.id.compose_message_send_message).performClick();
        await(() -> rooms.getLastMessageForChatRoom(room.getId()).subscribeOn(Schedulers.io()).blockingGet() != null);
        assertTrue(rooms.getLastMessageForChatRoom(room.getId()).subscribeOn(Schedulers.io()).blockingGet().getText().contains("@bob"));

        // Carol, a member, becomes a buddy: "@c" offers her
        XmppApiRoster.get(AppTests.stack().getRegistrationManager().getXmppAccount(alice)).getRoster().addRosterItem("carol@example.com", "Carol", null);
        await(() -> Controllers.get().buddy.getAllBuddies().size() == 8);
        await(() -> {
            ((Filterable) input.getAdapter()).getFilter().filter("@c"); // again until the buddy change has reached the adapter
            return input.getAdapter().getCount() == 1;
        });
        assertEquals("@carol", input.getAdapter().getItem(0).toString());
    }
}
