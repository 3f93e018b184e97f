package com.lanvino.voip.ui.main.im.chatroom;

import static com.lanvino.voip.ui.main.im.ImTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.MultiAutoCompleteTextView;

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

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** In a room made on the SDK stand-in with a registered account, "@" and a letter offers the members (not other buddies); the pick goes out in the message. */
@RunWith(RobolectricTestRunner.class)
public class RoomMentionTest {
    @Test
    public void roomMemberIsMentionedInTheSentMessage() throws Exception {
        ChatRoomRepo rooms = ImTests.startWithBobsConversation().getChatRoomRepo();
        Account alice = ImTests.registerAlice();
        ImTests.addBuddies(alice, "bob@example.com", "boris@example.com"); // Boris is not in the room
        MainActivity activity = ImTests.openMessagesTab();
        ScreenManager screens = activity.getScreenManager();

        ImTests.createTeamRoom(screens, Arrays.asList(ImTests.BOB, "XMPP|alice@example.com|carol@example.com"));
        await(() -> rooms.getAllChatRooms().subscribeOn(Schedulers.io()).blockingGet().get(0).getMembers().size() == 3);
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
    }
}
