package com.lanvino.voip.ui.main.im;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.counterpath.sdk.XmppApiRoster;
import com.counterpath.sdk.XmppRoster;
import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.im.refactoring.IImData;
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData;
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.im.chatroom.ChatRoomConfPresenter;
import com.lanvino.voip.ui.main.im.chatroom.ChatRoomConfScreen;
import com.lanvino.voip.ui.main.misc.EScreenList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.Callable;

/** The IM tests' start: the app's hub with IM, SMS and rooms on, Bob's conversation stored, the messages tab shown. */
public final class ImTests {
    public static final String BOB = "XMPP|alice@example.com|bob@example.com";

    private ImTests() {
    }

    /** AppTests.await, then one more idle of the main looper, so the screens show what was waited for. */
    public static void await(Callable<Boolean> condition) throws Exception {
        AppTests.await(condition);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the hub, turns the IM features on and stores Bob's conversation; returns the IM store. */
    public static IImData startWithBobsConversation() throws Exception {
        AppTests.start();
        Settings.Transaction t = Controllers.get().settings.startTransaction();
        t.set(ESetting.ImPresence, true);
        t.set(ESetting.Sms, true);
        t.set(ESetting.FeaturePersistentChatRooms, true);
        t.commitUpdates();
        IImData imData = Controllers.get().im.getImData();
        ImConversationData conversation = new ImConversationData.ImConversationDataBuilder()
                .setAccountId("alice@example.com").setType(1).setModTime(100)
                .setRemoteKey(BOB).setParticipants(BOB).createImConversationData();
        imData.addConversation(conversation);
        await(() -> conversation.getId() != null);
        return imData;
    }

    /**
     * Alice's XMPP account (the conversations' account), created through the app and registered: the licence refuses,
     * so it is enabled and logged in as enableAccount does behind its check.
     */
    public static Account registerAlice() throws Exception {
        Account alice = AppTests.create(AppTests.template(EAccountType.Xmpp, "alice", "example.com"));
        alice.enable();
        AppTests.stack().getRegistrationManager().connectXmppAcc(alice);
        await(alice::isRegistered);
        return alice;
    }

    /** Buddies of Alice's registered account, added to its roster on the SDK stand-in. */
    public static void addBuddies(Account alice, String... jids) throws Exception {
        XmppRoster roster = XmppApiRoster.get(AppTests.stack().getRegistrationManager().getXmppAccount(alice)).getRoster();
        for (String jid : jids) {
            roster.addRosterItem(jid, jid.substring(0, 1).toUpperCase() + jid.substring(1, jid.indexOf('@')), null);
        }
        await(() -> Controllers.get().buddy.getAllBuddies().size() == jids.length);
    }

    /** A message (or transfer) that Bob's side delivers to the store, as the SDK's handler stores it. */
    public static InstantMessageData receive(IImData imData, long conversationId, int status, String text, long time) throws Exception {
        InstantMessageData message = new InstantMessageData.InstantMessageDataBuilder().setConversationId(conversationId)
                .setStatus(status).setMessage(text).setExternalId(text).setTime(time).setModTime(time)
                .setRemoteAddress("bob@example.com").createInstantMessageData();
        imData.addMessage(message);
        await(() -> imData.getMessageByExternalId(text) != null);
        return imData.getMessageByExternalId(text);
    }

    /** Opens the conversation with that id from the main activity, as the list's row does; returns the activity's screens. */
    public static ScreenManager openConversation(MainActivity activity, long id) throws Exception {
        ScreenManager screens = activity.getScreenManager();
        Bundle open = new Bundle();
        open.putLong("CONVERSATION_ID", id);
        screens.flow(open).goTo(EScreenList.CONVERSATION);
        await(() -> screens.getTopScreen() instanceof ConvScreen
                && ((ConvScreen<?>) screens.getTopScreen()).getPresenter().isDeleteMenuItemVisible()); // its conversation is read
        return screens;
    }

    /** Creates a room named "team" inviting the members with the room screen, as the app does; its conversation opens. */
    public static void createTeamRoom(ScreenManager screens, List<String> members) throws Exception {
        screens.flow().goTo(EScreenList.CHAT_ROOM_CONF_SCREEN);
        await(() -> screens.getTopScreen() instanceof ChatRoomConfScreen);
        ChatRoomConfPresenter conf = ((ChatRoomConfScreen<?>) screens.getTopScreen()).getPresenter();
        conf.updateName("team");
        conf.invitedMembersUpdated(members);
        conf.handleCreateRoom();
        await(() -> screens.getTopScreen() instanceof ConvScreen);
    }

    /** The launcher activity as an unread-IM notice opens it: on its messages tab. */
    public static MainActivity openMessagesTab() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction("NOTIFICATION_UNREAD_IM");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Long-presses a row of the conversation list and picks an action of its popup (which must offer it). */
    public static void longPressAndChoose(RecyclerView list, int row, int action) {
        ((ViewGroup) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.recycler_item_container)).getChildAt(0).performLongClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView actions = findList(popup.getContentView());
        int i = 0;
        while (((MenuItem) actions.getAdapter().getItem(i)).getItemId() != action) {
            i++;
        }
        actions.performItemClick(actions.getAdapter().getView(i, null, actions), i, i);
        ShadowLooper.idleMainLooper();
    }

    /** Measures and lays out a list at 480 x height px, so that its rows are bound. */
    public static void layout(RecyclerView rows, int height) {
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, height);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
