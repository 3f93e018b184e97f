package com.lanvino.voip.ui.main.im;

import static com.lanvino.voip.ui.main.im.ImTests.await;
import static org.junit.Assert.assertEquals;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.common.controller.im.refactoring.IImData;
import com.lanvino.common.controller.im.refactoring.adapter.RxInstantMessageListAdapter;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 9, jobs 1-2: the messages tab lists conversations by IM/SMS/rooms tab with unread counts; a row opens its conversation. */
@RunWith(RobolectricTestRunner.class)
public class ConversationListScreenTest {

    @Test
    public void messagesTabListsByTabAndOpensARow() throws Exception {
        IImData imData = ImTests.startWithBobsConversation();
        long id = imData.getAllImConversationsByModTime().get(0).getId();
        ImTests.receive(imData, id, 10, "hello from bob", 500);
        MainActivity activity = ImTests.openMessagesTab();
        ScreenManager screens = activity.getScreenManager();
        await(() -> screens.getTopScreen() instanceof ConversationListScreen);

        TabLayout tabs = activity.findViewById(R.id.conversation_list_screen_tabs);
        RecyclerView rows = activity.findViewById(R.id.conversation_list_screen_recycler_view);
        assertEquals(3, tabs.getTabCount());
        await(() -> rows.getAdapter().getItemCount() == 1);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        assertEquals("1", ((TextView) rows.getChildAt(0).findViewById(R.id.v2_im_session_item_unread_messages)).getText().toString());

        tabs.getTabAt(1).select(); // SMS: none
        await(() -> rows.getAdapter().getItemCount() == 0);
        tabs.getTabAt(0).select();
        await(() -> rows.getAdapter().getItemCount() == 1);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        ((ViewGroup) rows.getChildAt(0).findViewById(R.id.recycler_item_container)).getChildAt(0).performClick();
        await(() -> screens.getTopScreen() instanceof ConvScreen);
        RecyclerView messages = activity.findViewById(R.id.conversation_screen_recycler_view);
        await(() -> messages.getAdapter().getItemCount() == 2); // the day's divider and the message
        assertEquals("hello from bob", ((RxInstantMessageListAdapter) messages.getAdapter()).getItemAt(1).getMessage());
    }
}
