/*
 * Walks the messages tab end to end with one conversation holding one received message from Bob.
 * The list's three tabs filter rows: the first shows the conversation with unread count "1", the
 * second none. Opening the row shows the message, which is then selected, copied to the clipboard
 * and deleted after confirmation. A new message brings the row back to the list for a long-press
 * delete, and clicking the toolbar's image buttons must report that own presence can't change.
 */
package com.lanvino.voip.ui.main.im;

import static com.lanvino.voip.ui.main.im.ImTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The messages tab lists conversations by IM/SMS/rooms tab with unread counts; a row opens its conversation (select, copy, delete messages); a long-press deletes one; own presence. */
@RunWith(RobolectricTestRunner.class)
public class ConversationListScreenTest {

    @Test
    public void messagesTabListsByTabAndOpensARow() throws Exception {
        IImData imData = ImTests.startWithBobsConversation();
        // The id of the most recently modified conversation is used for every lookup below.
        long id = imData.getAllImConversationsByModTime().get(0).getId();
        // One received message is what gives the row its unread count of "1".
        ImTests.receive(imData, id, 10, "hello from bob", 500);
        MainActivity activity = ImTests.openMessagesTab();
        ScreenManager screens = activity.getScreenManager();
        await(() -> screens.getTopScreen() instanceof ConversationListScreen);

        TabLayout tabs = activity.findViewById(R.id.conversation_list_screen_tabs);
        RecyclerView rows = activity.findViewById(R.id.conversation_list_screen_recycler_view);
        assertEquals(3, tabs.getTabCount());
        await(() -> rows.getAdapter().getItemCount() == 1);
        // measure(0, 0) is an unspecified measure in both directions, giving the list its natural
        // size; the layout then creates child views for getChildAt.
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
        // Two items are the day's divider and Bob's message, so the message sits at position 1.
        await(() -> messages.getAdapter().getItemCount() == 2); // the day's divider and the message
        assertEquals("hello from bob", ((RxInstantMessageListAdapter) messages.getAdapter()).getItemAt(1).getMessage());

        // A long-press selects the message; copy puts it on the clipboard; delete asks, then removes it
        messages.measure(0, 0);
        messages.layout(0, 0, 480, 800);
        // Long-pressing enters selection mode; the counter must read one selected message.
        messages.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        assertEquals("1", ((TextView) activity.findViewById(R.id.conversation_screen_msel_number)).getText().toString());
        activity.findViewById(R.id.conversation_screen_msel_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy may not land on the clipboard at once, hence the wait.
        await(() -> clipboard.hasPrimaryClip());
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("hello from bob"));
        // The message is long-pressed again before delete so that it is selected for that action.
        messages.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        activity.findViewById(R.id.conversation_screen_msel_del).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A null last message means the only message in the conversation is gone.
        await(() -> imData.getLastMessageForConversation(id) == null);
        ImTests.receive(imData, id, 10, "bob again", 600); // the list shows conversations with messages

        // A long-press offers the row's actions; delete asks, then removes it
        activity.onBackPressed();
        await(() -> screens.getTopScreen() instanceof ConversationListScreen);
        RecyclerView list = activity.findViewById(R.id.conversation_list_screen_recycler_view);
        await(() -> list.getAdapter().getItemCount() == 1);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // The helper long-presses row 0 and picks the delete option, whose confirmation dialog is
        // accepted next.
        ImTests.longPressAndChoose(list, 0, R.id.chat_option_delete_im);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An empty list means the conversation itself was deleted.
        await(() -> list.getAdapter().getItemCount() == 0);


        // Own presence cannot change without an active account (the licence refuses every one)
        Toolbar bar = screens.getTopScreen().getToolbar();
        // Every ImageButton in the toolbar is clicked, so the control is found by type, not by id;
        // the latest toast must be the presence refusal.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                bar.getChildAt(i).performClick();
            }
        }
        // With no active account, the presence refusal string is the expected toast.
        assertEquals(activity.getString(R.string.tPresenceCannotBeChanged), ShadowToast.getTextOfLatestToast());
    }
}
