/*
 * Covers an SMS conversation from start to contact save. The test registers an SIP account with
 * IsSMS set and grants contacts access. On the list's second tab it types a number into the picker
 * and checks that a type-3 conversation opens with that number at the account's domain. It calls
 * the partner from the conversation menu, then goes back and uses the row popup to open the
 * contact editor with the number filled in.
 */
package com.lanvino.voip.ui.main.im;

import static com.lanvino.voip.ui.main.im.ImTests.await;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.refactoring.IImData;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.contacts.ContactEditScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The SMS tab's button starts an SMS conversation with a typed number; its menu calls the partner;
 * the row's popup saves the partner as a contact. */
@RunWith(RobolectricTestRunner.class)
public class SmsChatTest {

    @Test
    public void newSmsConversationAndCallThePartner() throws Exception {
        IImData imData = ImTests.startWithBobsConversation();
        // The template's domain, sip.example.com, is the one later expected after the typed number
        // in the conversation's participants.
        AccountTemplate t = AppTests.template(EAccountType.Sip, "alice", "sip.example.com");
        // IsSMS is set on the template before the account is created, so the account is made with
        // SMS on.
        t.set(EAccountSetting.IsSMS, true);
        Account sip = AppTests.create(t);
        sip.enable();
        // loginAccount is the SIP counterpart of the connectXmppAcc call used for Alice's XMPP
        // account in ImTests.
        AppTests.stack().getRegistrationManager().loginAccount(sip);
        await(sip::isRegistered);
        // Granted before the picker opens, because the picker can list contacts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity activity = ImTests.openMessagesTab();
        ScreenManager screens = activity.getScreenManager();
        await(() -> screens.getTopScreen() instanceof ConversationListScreen);

        ((TabLayout) activity.findViewById(R.id.conversation_list_screen_tabs)).getTabAt(1).select();
        activity.findViewById(R.id.conversation_list_new_fab).performClick();
        ShadowLooper.idleMainLooper();
        ScreenHolderDialog picker = (ScreenHolderDialog) ShadowDialog.getLatestDialog();
        ViewGroup chips = picker.findViewById(R.id.picker_screen_chips_view);
        // The chips view's last child is the text field that takes a typed address.
        EditText typed = (EditText) chips.getChildAt(chips.getChildCount() - 1);
        typed.setText("5551234");
        typed.onEditorAction(EditorInfo.IME_ACTION_DONE);
        await(() -> screens.getTopScreen() instanceof ConvScreen
                && ((ConvScreen<?>) screens.getTopScreen()).getPresenter().getConversationType() == 3);
        await(() -> imData.getAllSmsConversationsByModTime().stream().anyMatch(c -> c.getType() == 3
                && c.getParticipants().contains("5551234@sip.example.com")));

        // Half a second of idling lets the menu accept a tap, since it takes one tap per half
        // second.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        screens.getTopScreen().getToolbar().getMenu().performIdentifierAction(R.id.mi_chat_call, 0);
        // A call count of 1 shows the menu item placed exactly one call.
        await(() -> Controllers.get().phone.getCallCount() == 1);

        // back on the SMS tab, the row's popup saves the partner as a contact: the editor comes with his number
        ImTests.receive(imData, imData.getAllSmsConversationsByModTime().get(0).getId(), 10, "call me", 500);
        activity.onBackPressed();
        await(() -> screens.getTopScreen() instanceof ConversationListScreen);
        RecyclerView rows = activity.findViewById(R.id.conversation_list_screen_recycler_view);
        await(() -> rows.getAdapter().getItemCount() == 1);
        ImTests.layout(rows, 800);
        // The popup's add-contact action exists only for rows like this one; longPressAndChoose
        // loops past the end if the action is missing.
        ImTests.longPressAndChoose(rows, 0, R.id.chat_option_add_contact);
        await(() -> screens.getTopScreen() instanceof ContactEditScreen);
        LinearLayout phones = activity.findViewById(R.id.contact_edit_phones);
        // startsWith is used because the editor may show more than the bare number.
        assertTrue(((TextView) phones.getChildAt(0)).getText().toString().startsWith("5551234"));
    }
}
