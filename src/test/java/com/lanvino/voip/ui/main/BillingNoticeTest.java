/*
 * Makes the billing stub fail its restore before any test runs, then starts the app and waits
 * until the billing controller holds a pending notice. It then opens the main activity and checks
 * the latest dialog's title and message and the top screen. Ticking the suppress box and pressing
 * close must dismiss the dialog and clear the pending notice.
 */
package com.lanvino.voip.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Controllers;
import com.lanvino.stubs.billing.BillingService;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EScreenList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The billing check: the store fails to restore the purchases at the app's start; the main activity shows
 * the billing notice over its first tab, and "do not show again" suppresses that notice.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingNoticeTest {

	/**
	 * Runs once before the class's tests, so the restore already fails when the app starts in the
	 * test.
	 */
	@BeforeClass
	public static void storeFailsToRestore() {
		BillingService.setRestoreFails(true);
	}

	@Test
	public void failedRestoreShowsTheNoticeAndSuppressesIt() throws Exception {
		AppTests.start();
		// Polls until the billing controller holds a pending notice, so that it exists before the
		// activity is built.
		AppTests.await(() -> Controllers.get().billing.getPendingNotification() != null);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		// Takes the most recently shown dialog, which must be the billing notice.
		Dialog notice = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.tBillingWarningTitle), shadowOf(notice).getTitle().toString());
		assertEquals(activity.getString(R.string.tGoogleBillingNotificationCouldNotRestoreTransactionsMessage),
				((TextView) notice.findViewById(R.id.billing_notification_default_message)).getText().toString());
		// The notice sits over the first tab: the top of the screen stack is the contact list.
		assertSame(EScreenList.CONTACT_LIST, activity.getScreenManager().getTopScreen().getScreenEnum());

		((CheckBox) notice.findViewById(R.id.billing_notification_suppress_checkbox)).setChecked(true);
		// Close is pressed after the box is ticked; the dialog must then be hidden and the pending
		// notice cleared.
		notice.findViewById(R.id.billing_notification_close).performClick();
		assertFalse(notice.isShowing());
		assertNull(Controllers.get().billing.getPendingNotification());
	}
}
