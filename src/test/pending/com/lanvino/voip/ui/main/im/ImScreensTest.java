package com.lanvino.voip.ui.main.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.ListAdapter;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.lanvino.common.controller.ControllerObservable;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.im.refactoring.IImData;
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData;
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.activities.IActivityEnum;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EScreenList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** IM screens from the app's start: list tabs and rows, opening a conversation, sending, mentions. */
@RunWith(RobolectricTestRunner.class)
public class ImScreensTest {
    private static final String KEY = "XMPP|alice@example.com|bob@example.com";

    public enum Host implements IActivityEnum {
        IM;

        @NonNull
        @Override
        public Class<? extends Activity> getActivityClass() {
            return HostActivity.class;
        }
    }

    public static class HostActivity extends AbstractActivity {
        @NonNull
        @Override
        public IActivityEnum getDescriptor() {
            return Host.IM;
        }
    }

    private IImData mImData;
    private ScreenManager mScreens;

    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void startAppWithOneReceivedMessage() throws Exception {
        ControllerObservable.getObservable().timeout(30, TimeUnit.SECONDS).blockingFirst();
        Settings.Transaction t = Controllers.get().settings.startTransaction();
        t.set(ESetting.ImPresence, true);
        t.set(ESetting.Sms, true);
        t.set(ESetting.FeaturePersistentChatRooms, true);
        t.commitUpdates();
        mImData = Controllers.get().im.getImData();
        ImConversationData conversation = new ImConversationData.ImConversationDataBuilder()
                .setAccountId("alice@example.com").setType(1).setModTime(100)
                .setRemoteKey(KEY).setParticipants(KEY).createImConversationData();
        mImData.addConversation(conversation);
        await(() -> conversation.getId() != null);
        mImData.addMessage(new InstantMessageData.InstantMessageDataBuilder()
                .setConversationId(conversation.getId()).setStatus(10).setMessage("hello from bob")
                .setExternalId("m1").setTime(500).setModTime(500).createInstantMessageData());
        await(() -> mImData.getNumberOfUnreadMessages() == 1);
        mScreens = Robolectric.buildActivity(HostActivity.class).setup().get().getScreenManager();
        mScreens.showRoot(EScreenList.CONVERSATION_LIST, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ConversationListScreen<?> list() {
        return (ConversationListScreen<?>) mScreens.getTopScreen();
    }

    /** Job 1: three tabs; the IM tab lists the conversation with its unread count, the SMS tab is empty. */
    @Test
    public void conversationListShowsTabsAndRows() throws Exception {
        TabLayout tabs = list().getLayout().findViewById(R.id.conversation_list_screen_tabs);
        RecyclerView rows = list().getLayout().findViewById(R.id.conversation_list_screen_recycler_view);
        assertEquals(3, tabs.getTabCount());
        await(() -> rows.getAdapter().getItemCount() == 1);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        TextView unread = rows.getChildAt(0).findViewById(R.id.v2_im_session_item_unread_messages);
        assertEquals("1", unread.getText().toString());

        tabs.getTabAt(1).select();
        await(() -> rows.getAdapter().getItemCount() == 0);
    }

    /** Jobs 2 and 3: tapping the row opens the conversation, whose list loads the received message. */
    @Test
    public void openingARowLoadsItsMessages() throws Exception {
        list().getPresenter().listItemClicked(0);
        await(() -> mScreens.getTopScreen() instanceof ConvScreen);
        ConvScreen<?> conv = (ConvScreen<?>) mScreens.getTopScreen();
        RecyclerView messages = conv.getLayout().findViewById(R.id.conversation_screen_recycler_view);
        await(() -> !conv.getPresenter().getDataProvider().isEmpty() && messages.getAdapter().getItemCount() > 0);
        assertEquals(conv.getPresenter().getConversationType(), 1);
    }

    /** Job 4: a typed text is sent and the field cleared; a blank one is not sent. */
    @Test
    public void sendingATextAndNotABlankOne() throws Exception {
        list().getPresenter().listItemClicked(0);
        await(() -> mScreens.getTopScreen() instanceof ConvScreen);
        ConvScreen<?> conv = (ConvScreen<?>) mScreens.getTopScreen();
        MultiAutoCompleteTextView input = conv.getLayout().findViewById(R.id.compose_message_text);
        long id = mImData.getAllImConversationsByModTime().get(0).getId();

        input.setText("   ");
        conv.getLayout().findViewById(R.id.compose_message_send_message).performClick();
        assertEquals("   ", input.getText().toString());

        input.setText("hi bob");
        conv.getLayout().findViewById(R.id.compose_message_send_message).performClick();
        await(() -> "hi bob".equals(mImData.getLastMessageForConversation(id).getMessage()));
        assertEquals("", input.getText().toString());
    }

    /** Job 5: typing "@" in a conversation offers the @-items (and buddies) in the drop-down. */
    @Test
    public void atSignOffersMentions() throws Exception {
        list().getPresenter().listItemClicked(0);
        await(() -> mScreens.getTopScreen() instanceof ConvScreen);
        MultiAutoCompleteTextView input = mScreens.getTopScreen().getLayout().findViewById(R.id.compose_message_text);
        ListAdapter mentions = input.getAdapter();
        ((android.widget.Filterable) mentions).getFilter().filter("@");
        await(() -> mentions.getCount() >= 3);
        assertEquals("@room", ((com.lanvino.voip.ui.main.im.chatroom.ChatRoomMentionItem)
                mentions.getItem(mentions.getCount() - 3)).getAtItem().getAtText());
    }
}
