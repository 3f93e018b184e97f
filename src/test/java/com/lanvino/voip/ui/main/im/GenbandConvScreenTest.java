/*
 * Checks that with the FeatureGenband setting on, a conversation opened from the list's second tab
 * lands on GenbandConvScreen with the SMS icon. The test adds a type-13 conversation whose
 * participants are two SIP addresses and gives it a message. It then selects tab 1, clicks the
 * only row and waits for both the screen class and the presenter's conversation type. Finally it
 * reads the resource the presence image was created from.
 */
package com.lanvino.voip.ui.main.im;

import static com.lanvino.voip.ui.main.im.ImTests.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.im.refactoring.IImData;
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** With FeatureGenband on, a conversation opens on the Genband screen; an SMS group chat keeps the SMS icon. */
@RunWith(RobolectricTestRunner.class)
public class GenbandConvScreenTest {
    /**
     * Two comma-separated participant entries make this conversation's partner list hold more than
     * one address.
     */
    private static final String SMS_GROUP = "SIP|alice@example.com|5551001@example.com,SIP|alice@example.com|5551002@example.com";

    @Test
    public void smsGroupChatShowsTheSmsIcon() throws Exception {
        IImData imData = ImTests.startWithBobsConversation();
        // Set before the activity is built, so the screens created for it see the feature on.
        Controllers.get().settings.set(ESetting.FeatureGenband, true);
        ImConversationData sms = new ImConversationData.ImConversationDataBuilder()
                .setAccountId("alice@example.com").setType(13).setModTime(100)
                .setRemoteKey(SMS_GROUP).setParticipants(SMS_GROUP).createImConversationData();
        imData.addConversation(sms);
        await(() -> sms.getId() != null);
        ImTests.receive(imData, sms.getId(), 10, "hi all", 500);

        MainActivity activity = ImTests.openMessagesTab();
        ScreenManager screens = activity.getScreenManager();
        ((TabLayout) activity.findViewById(R.id.conversation_list_screen_tabs)).getTabAt(1).select();
        RecyclerView rows = activity.findViewById(R.id.conversation_list_screen_recycler_view);
        // Bob's type-1 conversation is not listed on this tab, so the tab shows only the
        // conversation added here.
        await(() -> rows.getAdapter().getItemCount() == 1);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        ((ViewGroup) rows.getChildAt(0).findViewById(R.id.recycler_item_container)).getChildAt(0).performClick();
        // Checking the presenter's type as well as the screen class shows that the screen opened
        // for this conversation and not for Bob's.
        await(() -> screens.getTopScreen() instanceof GenbandConvScreen
                && ((GenbandConvScreen) screens.getTopScreen()).getPresenter().getConversationType() == 13);

        // the base presenter shows a group chat's (inactive) group icon
        ImageView icon = activity.findViewById(R.id.conversation_screen_ivPresenceImage);
        // getCreatedFromResId reports the resource the drawable was inflated from, so this
        // compares resources rather than bitmaps.
        assertEquals(R.drawable.im_sms_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
