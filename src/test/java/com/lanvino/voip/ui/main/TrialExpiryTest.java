/*
 * Starts the app with the trial-days setting at -1, builds the main activity, and checks that the
 * latest dialog has the trial-expired title, cannot be cancelled, and that no screen was pushed.
 */
package com.lanvino.voip.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.voip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** From the app's start: a trial build past its days shows the dialog that ends the app, and no screen. */
@RunWith(RobolectricTestRunner.class)
public class TrialExpiryTest {

	@Test
	public void expiredTrialShowsTheEndingDialogInsteadOfATab() {
		AppTests.start();
		// Set before the activity is built, so its start-up check already sees a negative day
		// count.
		Controllers.get().settings.set(ESetting.TrialDays, "-1");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		Dialog dialog = ShadowDialog.getLatestDialog();
		// The title is found through the appcompat alertTitle id, so the dialog must be an
		// appcompat alert dialog.
		assertEquals(activity.getString(R.string.tTrialExpiredTitle),
				((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
		assertFalse(shadowOf(dialog).isCancelable());
		assertNull(activity.getScreenManager().getTopScreen());
	}
}
