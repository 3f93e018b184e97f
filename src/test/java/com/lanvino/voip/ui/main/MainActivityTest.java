package com.lanvino.voip.ui.main;

import android.content.Intent;
import android.support.design.widget.TabLayout;

import com.lanvino.common.AppTests;
import com.lanvino.common.uiframework.activities.Orion;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EPhoneActivityList;
import com.lanvino.voip.ui.main.misc.EScreenList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertSame;

/** From the app's start: start checks, tabs, a screen and back, Orion.showActivity. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MainActivityTest {

    @Test
    public void startShowsTheFirstTabAndTabsSwitchScreens() {
        // Orion with no activity running starts the launcher in a new task from the application
        AppTests.start();
        Orion.get().showActivity(EPhoneActivityList.MAIN, false);
        Intent fromApp = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), fromApp.getComponent().getClassName());
        assertTrue((fromApp.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        TabLayout tabs = activity.findViewById(R.id.main_tabs);
        assertEquals(MainActivity.ETab.values().length, tabs.getTabCount());
        // no provisioning and the licence refused: checkCrashes goes on to the first tab
        assertSame(EScreenList.CONTACT_LIST, activity.getScreenManager().getTopScreen().getScreenEnum());
        assertEquals(0, tabs.getSelectedTabPosition());

        tabs.getTabAt(MainActivity.ETab.CALL_LOG.ordinal()).select();
        ShadowLooper.idleMainLooper();
        assertSame(EScreenList.CALL_LOG, activity.getScreenManager().getTopScreen().getScreenEnum());

        // a screen opened by its EScreenList constant shows; back returns to the tab's screen
        activity.getScreenManager().goTo(EScreenList.XMPP_BUDDY_ADD, null);
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.findViewById(R.id.add_xmpp_buddy_username_field));
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertSame(EScreenList.CALL_LOG, activity.getScreenManager().getTopScreen().getScreenEnum());

        // Orion from the running activity starts from it
        Orion.get().showActivity(EPhoneActivityList.MAIN, false);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
