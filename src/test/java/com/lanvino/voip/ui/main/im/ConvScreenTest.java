package com.lanvino.voip.ui.main.im;

import static com.lanvino.voip.ui.main.im.ImTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.MultiAutoCompleteTextView;

import com.lanvino.common.controller.im.refactoring.IImData;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.im.chatroom.ChatRoomMentionItem;
import com.lanvino.voip.ui.main.misc.EScreenList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

/** Issue 9, jobs 4-5: a new chat sends the typed text (a blank one is not sent); "@" offers the mentions. */
@RunWith(RobolectricTestRunner.class)
public class ConvScreenTest {
    private static final String CAROL = "XMPP|alice@example.com|carol@example.com";

    @Test
    public void newChatSendsTextNotBlankAndOffersMentions() throws Exception {
        IImData imData = ImTests.startWithBobsConversation();
        MainActivity activity = ImTests.openMessagesTab();
        ScreenManager screens = activity.getScreenManager();
        Bundle chat = new Bundle();
        chat.putStringArrayList("BUDDY_IDS", new ArrayList<>(Collections.singletonList(CAROL)));
        chat.putInt("CONVERSATION_TYPE", 1);
        screens.flow(chat).goTo(EScreenList.CONVERSATION);
        await(() -> screens.getTopScreen() instanceof ConvScreen);
        MultiAutoCompleteTextView input = activity.findViewById(R.id.compose_message_text);

        input.setText("   ");
        activity.findViewById(R.id.compose_message_send_message).performClick();
        Thread.sleep(300);
        await(() -> true);
        assertNull(imData.getConversationByRemoteKeyAndType(CAROL, 1));
        assertEquals("   ", input.getText().toString());

        input.setText("hi carol");
        activity.findViewById(R.id.compose_message_send_message).performClick();
        await(() -> imData.getConversationByRemoteKeyAndType(CAROL, 1) != null
                && imData.getLastMessageForConversation(imData.getConversationByRemoteKeyAndType(CAROL, 1).getId()) != null);
        assertEquals("hi carol", imData.getLastMessageForConversation(
                imData.getConversationByRemoteKeyAndType(CAROL, 1).getId()).getMessage());
        assertEquals("", input.getText().toString());

        ListAdapter mentions = input.getAdapter();
        ((Filterable) mentions).getFilter().filter("@");
        await(() -> mentions.getCount() >= 3);
        assertEquals("@room", ((ChatRoomMentionItem) mentions.getItem(mentions.getCount() - 3)).getAtItem().getAtText());
    }
}
