/*
 * Waits for any earlier controllers to be torn down, builds the app stack, and stores a missed
 * call and a conference call whose number is a link. It then registers a browser activity for that
 * link with the package manager. The call-log presenter is driven directly by row index. The
 * newest row, the conference one, opens the link through an ACTION_VIEW intent. The plain-number
 * row offers only add-contact, and its SMS action is refused with a toast. Finally the call-log
 * screen is shown again with reminder extras, and the dialog's message is checked.
 */
package com.lanvino.voip.ui.main.calllog.refactoring;

import static com.lanvino.common.AppTests.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.calllog.db.CallLogEntity;
import com.lanvino.common.controller.calllog.db.CallType;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** From the app's start: a conference row opens its link; contact and SMS actions; the call reminder. */
@RunWith(RobolectricTestRunner.class)
public class CallLogRowActionsTest {

	/**
	 * The conference row's number, and also the URI the fake browser resolves and the started
	 * intent must carry.
	 */
	private static final String CONF = "https://conf.example.com/room/42";

	/**
	 * Stores one entry synchronously; its date sets the row order, newest first, so the conference
	 * call is row 0.
	 */
	private static void put(String number, CallType type, long date) {
		CallLogEntity e = new CallLogEntity();
		e.setNumber(number);
		e.setCallType(type);
		e.setDate(date);
		Controllers.get().callLog.getApi().put(e).blockingGet();
	}

	@Test
	public void conferenceContactSmsAndReminder() throws Exception {
		// Stops as soon as Controllers reports it is no longer destroyed, or after 600 idles;
		// running out of tries does not fail the test here.
		for (int i = 0; i < 600 && Controllers.isDestroyed(); i++) idle();
		AppTests.stack();
		put("5551234", CallType.MISSED, 1000L);
		put(CONF, CallType.CONFERENCE, 2000L);
		// a browser for the conference link
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "Browser";
		// Registered for the exact ACTION_VIEW intent on CONF, so the package manager finds a
		// handler when the call button opens the link.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(CONF)), browser);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.showTab(MainActivity.ETab.CALL_LOG, null);
		CallLogListScreen screen = (CallLogListScreen) activity.getScreenManager().getTopScreen();
		CallLogListPresenter presenter = screen.getPresenter();
		// Up to 100 idles, waiting for both stored calls to load as rows.
		for (int i = 0; i < 100 && presenter.getItemsCount() < 2; i++) idle();
		assertEquals(2, presenter.getItemsCount());

		// the conference row (newest) allows only conference actions; its call button opens the link
		assertTrue(presenter.isMenuOnlyConferenceRelatedActionsAllowed(0));
		assertFalse(presenter.isMenuOnlyConferenceRelatedActionsAllowed(1));
		presenter.onItemCallButtonClicked(0);
		idle();
		// Read from the activity's shadow because the intent is started from the activity, not the
		// application.
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(CONF, view.getDataString());

		// a number without a contact can be added; no SMS without an SMS account: refused with its message
		assertTrue(presenter.isMenuAddContactEnabled(1));
		assertFalse(presenter.isMenuViewContactEnabled(1));
		assertFalse(presenter.isMenuSendSmsEnabled(1));
		assertFalse(presenter.isMenuSendImEnabled(1));
		// Called even though the SMS action is disabled, to check that it is refused with the
		// message below.
		presenter.onMenuSendSms(1);
		idle();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tNoBuddiesToastAccountsSMS), ShadowToast.getTextOfLatestToast());

		// the call reminder: the tab brought back with a name and a date shows the reminder
		Bundle reminder = new Bundle();
		reminder.putString("KEY_CALL_REMINDER_NAME", "Bob");
		reminder.putString("KEY_CALL_REMINDER_DATE", "10:30");
		// Reopens the call-log screen by its own enum with a bundle holding the two reminder keys;
		// these key strings must match the ones the screen reads.
		activity.getScreenManager().goTo(screen.getScreenEnum(), reminder);
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The expected text fills the reminder format resource with the name, then the date, in
		// that order.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tCallReminderDisplayText, "Bob", "10:30"),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
	}
}
