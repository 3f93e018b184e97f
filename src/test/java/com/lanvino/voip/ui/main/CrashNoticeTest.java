package com.lanvino.voip.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EScreenList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The crash branch of the start checks: with provisioning (so the refused licence does not end the
 * checks), an uncaught exception of the last run opens the crash notice first; continuing shows the first tab, and
 * the crash is reported once.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashNoticeTest {

	@Test
	public void aCrashOfTheLastRunShowsTheCrashNoticeOnce() throws Exception {
		AppTests.start();
		Controllers.get().settings.set(ESetting.FeatureProvisioning, true);
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("crash");
		});
		crashing.start();
		crashing.join();

		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = first.get();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(EScreenList.CRASH_REPORT, activity.getScreenManager().getTopScreen().getScreenEnum());
		assertEquals(activity.getString(R.string.tStartCrashNotice),
				((TextView) activity.findViewById(R.id.start_notice_text)).getText().toString());
		activity.findViewById(R.id.start_notice_continue).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(EScreenList.CONTACT_LIST, activity.getScreenManager().getTopScreen().getScreenEnum());

		activity.finish();
		first.pause().stop().destroy();
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(EScreenList.CONTACT_LIST, again.getScreenManager().getTopScreen().getScreenEnum());
	}
}
