package com.lanvino.voip.ui.main;

import android.support.design.widget.TabLayout;

import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EScreenList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** The launcher activity from the app's start: start checks, then its tabs switch the area screens. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MainActivityTest {

    @Test
    public void startShowsTheFirstTabAndTabsSwitchScreens() {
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
    }
}
