/*
 * Checks the conversation list's single-selection behaviour at a tablet-width configuration. The
 * test stores two conversations and gives Carol's the later message, so hers is the first row. It
 * opens the messages tab and drives TabletListSelectionHelper to click that row. It counts the
 * conversation screens opened by reading the ScreenManager's log, and after each click it checks
 * the adapter's selected position. It also checks that a long press on a row shows no popup.
 */
package com.lanvino.voip.ui.main.im;

import static com.lanvino.voip.ui.main.im.ImTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.lanvino.common.controller.im.refactoring.IImData;
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData;
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.shared.helpers.TabletListSelectionHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** On a tablet: auto-selection clicks and marks the first row; a tap moves the single selection; no long-press popup. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
public class ConversationListTabletTest {
    /**
     * Remote key and participant string for the second conversation, in the same
     * account|owner|partner form as ImTests.BOB.
     */
    private static final String CAROL = "XMPP|alice@example.com|carol@example.com";

    @Test
    public void autoSelectionOpensTheFirstRowAndAClickMovesTheSelection() throws Exception {
        IImData imData = ImTests.startWithBobsConversation();
        ImConversationData carol = new ImConversationData.ImConversationDataBuilder().setAccountId("alice@example.com")
                .setType(1).setModTime(200).setRemoteKey(CAROL).setParticipants(CAROL).createImConversationData();
        imData.addConversation(carol);
        await(() -> carol.getId() != null);
        // Index 1 of the mod-time list is taken as Bob's, with Carol's (mod time 200 against 100)
        // at index 0. Bob's message at 300 is older than Carol's at 400, so Carol's row stays
        // newest.
        ImTests.receive(imData, imData.getAllImConversationsByModTime().get(1).getId(), 10, "hi from bob", 300);
        ImTests.receive(imData, carol.getId(), 10, "hi from carol", 400);
        MainActivity activity = ImTests.openMessagesTab();
        ScreenManager screens = activity.getScreenManager();
        await(() -> screens.getTopScreen() instanceof ConversationListScreen);
        ConversationListScreen list = (ConversationListScreen) screens.getTopScreen();
        RecyclerView rows = activity.findViewById(R.id.conversation_list_screen_recycler_view);
        AbstractMultiSelectRecyclerAdapter<?, ?> adapter = (AbstractMultiSelectRecyclerAdapter<?, ?>) rows.getAdapter();
        // The list must hold both rows before layout, or the holder for position 1 would not be
        // bound and content(rows, 1) would hit a null holder.
        await(() -> adapter.getItemCount() == 2);
        ImTests.layout(rows, 800);

        // the helper clicks row 0 (the newest: Carol's), which opens it, and marks it
        new TabletListSelectionHelper().updateSelection(rows, adapter, list.new OnItemClickListener());
        // opened() counts log lines since the test began, so 1 means exactly one conversation
        // screen has been shown. The attachment check makes sure the list is back on screen before
        // its selection is read.
        await(() -> opened() == 1 && rows.isAttachedToWindow());
        assertEquals(0, adapter.getSelected());

        // The list is laid out again because opening the conversation can detach or rebind its row
        // holders.
        ImTests.layout(rows, 800);
        content(rows, 1).performLongClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()); // no row popup on a tablet
        content(rows, 1).performClick();
        // A count of 2 shows that the tap on row 1 opened a second conversation screen.
        await(() -> opened() == 2 && rows.isAttachedToWindow());
        assertEquals(1, adapter.getSelected());
        // One selected id, not two, shows that the selection moved rather than grew.
        assertEquals(1, adapter.getSelectedIds().size());
    }

    /** Conversations shown so far, as the screen manager logs them. */
    private static long opened() {
        // The log kept by ShadowLog only grows during a test, so this count never falls and each
        // wait compares against a running total.
        return ShadowLog.getLogsForTag("ScreenManager").stream().filter(l -> l.msg.endsWith("showing CONVERSATION")).count();
    }

    private static View content(RecyclerView rows, int position) {
        // Returns the first child of the row's item container, the view that receives the row's
        // clicks. It throws a NullPointerException if that position has no bound holder, so
        // callers lay the list out first.
        return ((ViewGroup) rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.recycler_item_container)).getChildAt(0);
    }
}
