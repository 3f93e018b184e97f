package com.lanvino.voip.ui.main.im;

import static com.lanvino.voip.ui.main.im.ImTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.MultiAutoCompleteTextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.im.refactoring.IImData;
import com.lanvino.common.controller.provisioning.core.EProvisioningState;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.stubs.provisioning.ProvisioningServer;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.misc.EScreenList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/** A new chat: a blank text is not sent, a text waits for a registered account; no mentions outside a room; the menu deletes the conversation; a provisioning login with a conversation open. */
@RunWith(RobolectricTestRunner.class)
public class ConvScreenTest {
    private static final String CAROL = "XMPP|alice@example.com|carol@example.com";

    @Test
    public void newChatSendsTextNotBlankWithoutMentions() throws Exception {
        IImData imData = ImTests.startWithBobsConversation();
        MainActivity activity = ImTests.openMessagesTab();
        ScreenManager screens = activity.getScreenManager();
        Bundle chat = new Bundle();
        chat.putStringArrayList("BUDDY_IDS", new ArrayList<>(Collections.singletonList(CAROL)));
        chat.putInt("CONVERSATION_TYPE", 1);
        screens.flow(chat).goTo(EScreenList.CONVERSATION);
        await(() -> screens.getTopScreen() instanceof ConvScreen);
        MultiAutoCompleteTextView input = activity.findViewById(R.id.compose_message_text);

        ConvPresenter presenter = ((ConvScreen<?>) screens.getTopScreen()).getPresenter();
        await(() -> presenter.isDeleteMenuItemVisible()); // opening the chat stored it
        long id = imData.getConversationByRemoteKeyAndType(CAROL, 1).getId();
        assertFalse(presenter.sendMessage(" \t "));

        // the licence refuses every account at the app's start: the text is kept, with the reason shown
        input.setText("hi carol");
        activity.findViewById(R.id.compose_message_send_message).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.tNoAccountActive), ShadowToast.getTextOfLatestToast());
        assertEquals("hi carol", input.getText().toString());
        assertNull(imData.getLastMessageForConversation(id));

        assertNull(input.getAdapter()); // mentions are offered in rooms alone

        // The menu deletes the whole conversation after asking, and the list comes back
        screens.getTopScreen().getToolbar().getMenu().performIdentifierAction(R.id.mi_chat_delete, 0);
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> imData.getConversationByRemoteKeyAndType(CAROL, 1) == null);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); // the screen goes up half a second later
        await(() -> screens.getTopScreen() instanceof ConversationListScreen);

        // A provisioning login of another user while a conversation is open applies, and the screen stays
        ImTests.openConversation(activity, imData.getConversationByRemoteKeyAndType(ImTests.BOB, 1).getId());
        ProvisioningServer server = new ProvisioningServer("dave", "pw");
        try {
            Controllers.get().provisioning.logIn("dave", "pw", server.getUrl(), true);
            await(() -> Controllers.get().provisioning.getLoginState() == EProvisioningState.LoggedIn);
        } finally {
            server.stop();
        }
        assertEquals("dave", Controllers.get().settings.getOwner());
        assertTrue(screens.getTopScreen() instanceof ConvScreen);
    }
}
