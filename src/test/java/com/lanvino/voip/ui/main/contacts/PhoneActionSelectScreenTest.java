/*
 * Drives the app from a stored outgoing call-log entry to the phone-action sheet, and checks that
 * the sheet's single choice ends at the phone controller, which refuses and explains with a toast.
 * The test waits for the controllers, stacks the app, stores the entry, then opens the call-log
 * tab and asks its presenter for the sheet. The recursive click helper taps the sheet's first row
 * once the list has been measured and laid out by hand.
 */
package com.lanvino.voip.ui.main.contacts;

import static com.lanvino.common.AppTests.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.calllog.db.CallLogEntity;
import com.lanvino.common.controller.calllog.db.CallType;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.calllog.refactoring.CallLogListPresenter;
import com.lanvino.voip.ui.main.calllog.refactoring.CallLogListScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A call-log row's call button offers the ways to call its number; "Call" goes to the phone controller. */
@RunWith(RobolectricTestRunner.class)
public class PhoneActionSelectScreenTest {

	/** Taps the row's selector (the view that holds the row's click listener). */
	private static boolean click(View view) {
		// Depth-first: the first view with a listener takes the click and its children are not
		// searched, so a row whose container holds the listener is clicked as a whole.
		if (view.hasOnClickListeners()) {
			return view.performClick();
		}
		if (view instanceof android.view.ViewGroup) {
			// Children are tried in order and the search stops at the first one that consumed a
			// click.
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				if (click(((android.view.ViewGroup) view).getChildAt(i))) return true;
			}
		}
		// A leaf without a listener, or a group whose subtree has none, reports false; the caller
		// ignores the result.
		return false;
	}

	@Test
	public void callButtonOffersCallThatReachesThePhoneController() throws Exception {
		// Idles up to 600 rounds while the controllers are destroyed; the loop does not fail if
		// they are still destroyed after that.
		for (int i = 0; i < 600 && Controllers.isDestroyed(); i++) idle();
		AppTests.stack();
		CallLogEntity e = new CallLogEntity();
		e.setNumber("5551234");
		e.setCallType(CallType.OUTGOING);
		// blockingGet stores the entry before the activity is built, so the call-log list finds it
		// on its first load.
		Controllers.get().callLog.getApi().put(e).blockingGet();

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.showTab(MainActivity.ETab.CALL_LOG, null);
		CallLogListPresenter presenter = ((CallLogListScreen) activity.getScreenManager().getTopScreen()).getPresenter();
		// Up to 100 idle rounds for the presenter to hold at least one item, since position 0 is
		// used next.
		for (int i = 0; i < 100 && presenter.getItemsCount() < 1; i++) idle();

		presenter.onItemCallButtonClicked(0);
		idle();
		ScreenHolderDialog sheet = (ScreenHolderDialog) ShadowDialog.getLatestDialog();
		assertEquals("5551234", ((TextView) sheet.findViewById(R.id.phone_action_select_number)).getText().toString());
		RecyclerView list = sheet.findViewById(R.id.phone_action_select_list);
		// The dialog's list is not laid out on its own here; 480 exact wide and at most 800 tall
		// lets it create child views, without which getChildAt(0) below would be null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		list.layout(0, 0, 480, 800);
		// no account with video, prefix calling off: only a call
		assertEquals(1, list.getAdapter().getItemCount());
		click(list.getChildAt(0));
		idle();

		// the phone controller refuses (no registered account: the licence is refused) and says why
		assertFalse(sheet.isShowing());
		// The latest toast must match the no-account string resource exactly.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tNoAccountActive), ShadowToast.getTextOfLatestToast());
	}
}
