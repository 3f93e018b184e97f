/*
 * Runs three list actions that need a registered account. It changes the user's own presence from
 * the toolbar, saves a conversation's partner as a buddy from the row popup, and starts a group
 * chat from two picked buddies. Alice is registered with Carol as her only buddy, so Bob can be
 * added later. The buddy count then goes from 1 to 2, and the picker offers both buddies. Each
 * step waits for the list screen to return before the next begins.
 */
package com.lanvino.voip.ui.main.im;

import static com.lanvino.voip.ui.main.im.ImTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.im.refactoring.IImData;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.contacts.AddXmppBuddyScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** With a registered account: own presence changes; a row's partner is saved as a buddy; the list's button starts a group chat. */
@RunWith(RobolectricTestRunner.class)
public class ListActionsTest {

    @Test
    public void ownPresenceSaveBuddyAndNewGroupChat() throws Exception {
        IImData imData = ImTests.startWithBobsConversation();
        long id = imData.getAllImConversationsByModTime().get(0).getId();
        // registerAlice must come first because addBuddies reads the roster of the registered XMPP
        // account; it then waits until the buddy count equals the one JID given.
        ImTests.addBuddies(ImTests.registerAlice(), "carol@example.com"); // Bob is not a buddy yet
        ImTests.receive(imData, id, 10, "hello from bob", 500);
        MainActivity activity = ImTests.openMessagesTab();
        ScreenManager screens = activity.getScreenManager();
        await(() -> screens.getTopScreen() instanceof ConversationListScreen);
        RecyclerView list = activity.findViewById(R.id.conversation_list_screen_recycler_view);
        await(() -> list.getAdapter().getItemCount() == 1);

        // the presence icon opens the presence screen (an account is active); the status picked is saved.
        // Buddies can be added only while not offline
        Toolbar bar = screens.getTopScreen().getToolbar();
        // Every ImageButton child of the toolbar is clicked, and the wait that follows requires
        // one of those clicks to open the presence screen.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                bar.getChildAt(i).performClick();
            }
        }
        await(() -> screens.getTopScreen() instanceof PresenceChangeScreen);
        // The status is read before the pick, so the later assertNotEquals proves the pick changed
        // it.
        EPresenceStatus before = Controllers.get().presence.getPresence().getStatus();
        ListView statuses = activity.findViewById(R.id.presence_change_list);
        // Busy is found by scanning the adapter's items, so its position in the list does not
        // matter; if Busy is missing, the scan runs past the adapter's end.
        int busy = 0;
        while (statuses.getAdapter().getItem(busy) != EPresenceStatus.Busy) {
            busy++;
        }
        // A null view is enough here because the list's item-click handling reads only the
        // position.
        statuses.performItemClick(null, busy, busy);
        screens.getTopScreen().getToolbar().getMenu().performIdentifierAction(R.id.mi_edit_save, 0);
        await(() -> Controllers.get().presence.getPresence().getStatus() == EPresenceStatus.Busy);
        assertNotEquals(EPresenceStatus.Busy, before);
        await(() -> screens.getTopScreen() instanceof ConversationListScreen);

        RecyclerView rows = activity.findViewById(R.id.conversation_list_screen_recycler_view);
        await(() -> rows.getAdapter().getItemCount() == 1);
        // Laid out again because the list screen has just come back from the presence screen.
        ImTests.layout(rows, 800);
        // the row's popup saves Bob as a buddy: the add-buddy screen comes with his name, save adds him
        ImTests.longPressAndChoose(rows, 0, R.id.chat_option_add_buddy);
        await(() -> screens.getTopScreen() instanceof AddXmppBuddyScreen);
        // The add-buddy screen fills the username with the local part of Bob's address.
        assertEquals("bob", ((EditText) activity.findViewById(R.id.add_xmpp_buddy_username_field)).getText().toString());
        activity.findViewById(R.id.add_xmpp_buddy_save_button).performClick();
        // Two buddies: Carol from the roster and Bob just saved.
        await(() -> Controllers.get().buddy.getAllBuddies().size() == 2);
        await(() -> screens.getTopScreen() instanceof ConversationListScreen);

        // the new-conversation button opens the buddy picker; Bob and Carol picked make a group chat
        activity.findViewById(R.id.conversation_list_new_fab).performClick();
        // Idled so the picker dialog opened by the button exists before it is fetched.
        ShadowLooper.idleMainLooper();
        ScreenHolderDialog picker = (ScreenHolderDialog) ShadowDialog.getLatestDialog();
        RecyclerView buddies = picker.findViewById(R.id.picker_screen_recycler_view);
        await(() -> buddies.getAdapter().getItemCount() == 2);
        ImTests.layout(buddies, 800);
        // Clicks both buddy rows, Bob and Carol, to add them as chips.
        for (int i = 0; i < 2; i++) {
            ((ViewGroup) buddies.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.recycler_item_container)).getChildAt(0).performClick();
        }
        ViewGroup chips = picker.findViewById(R.id.picker_screen_chips_view);
        ((EditText) chips.getChildAt(chips.getChildCount() - 1)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A type-11 conversation is expected from picking two buddies, while Bob's stored
        // conversation has type 1.
        await(() -> screens.getTopScreen() instanceof ConvScreen
                && ((ConvScreen<?>) screens.getTopScreen()).getPresenter().getConversationType() == 11);
        // The store is checked as well as the screen, to show the new conversation holds both
        // partners.
        await(() -> imData.getAllImConversationsByModTime().stream().anyMatch(c -> c.getType() == 11
                && c.getParticipants().contains("bob@example.com") && c.getParticipants().contains("carol@example.com")));
    }
}
