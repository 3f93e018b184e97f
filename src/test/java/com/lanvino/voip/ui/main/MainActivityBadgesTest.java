/*
 * Starts the app, sets the nav bar colour setting, then builds the main activity and checks the
 * toolbar's background and title colour. It then stores one missed call and polls until the
 * call-log tab's text carries a badge of one. The main looper is idled by hand so work posted to
 * it runs.
 */
package com.lanvino.voip.ui.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;

import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.calllog.db.CallLogEntity;
import com.lanvino.common.controller.calllog.db.CallType;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** From the app's start: the toolbar takes the nav bar colour setting; a missed call badges the call-log tab. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityBadgesTest {

	@Test
	public void toolbarBrandedAndMissedCallBadgesTheCallLogTab() throws Exception {
		AppTests.start();
		// Written before the activity is built, so the value is already stored when setup reads
		// the settings; the hex string and the int asserted below are the same ARGB value.
		Controllers.get().settings.set(ESetting.ColorNavBar, "FFFFEB3B");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// the toolbar takes the nav bar colour of the settings; on that light colour the title is black
		Toolbar toolbar = activity.findViewById(R.id.screen_toolbar_left);
		assertEquals(0xFFFFEB3B, ((ColorDrawable) toolbar.getBackground()).getColor());
		// Assumes the title TextView is the toolbar's second child; another child order breaks the
		// cast or the check.
		assertEquals(Color.BLACK, ((android.widget.TextView) toolbar.getChildAt(1)).getCurrentTextColor());

		CallLogEntity missed = new CallLogEntity();
		missed.setNumber("5551234");
		missed.setCallType(CallType.MISSED);
		// blockingGet only waits for the store, not for the tab update, hence the poll below.
		Controllers.get().callLog.getApi().put(missed).blockingGet();
		TabLayout.Tab tab = ((TabLayout) activity.findViewById(R.id.main_tabs)).getTabAt(MainActivity.ETab.CALL_LOG.ordinal());
		// Built from the same format resource with the tab's label and a count of 1, so the check
		// does not depend on the wording.
		String expected = activity.getString(R.string.tTabBadge, activity.getString(R.string.tTabCallLog), 1);
		// At most 100 rounds of 50 ms, about five seconds, each idling the main looper; a timeout
		// shows up as the mismatch in the assert after it.
		for (int i = 0; i < 100 && !expected.contentEquals(tab.getText()); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(expected, String.valueOf(tab.getText()));
	}
}
