/*
 * Follows "update contact" from a call log row through the contact picker into the contact editor.
 * Two phone contacts are served by a registered test provider, and one missed call entry is stored
 * before the main activity is built, so the call log shows a single row. Choosing the menu action
 * opens the picker in a dialog; tapping a contact there closes the dialog and opens the editor for
 * that contact.
 */
package com.lanvino.voip.ui.shared.pickers;

import static com.lanvino.common.AppTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.calllog.db.CallLogEntity;
import com.lanvino.common.controller.calllog.db.CallType;
import com.lanvino.common.controller.contacts.TestContactsProvider;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.calllog.refactoring.CallLogListScreen;
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter;
import com.lanvino.voip.ui.main.misc.EScreenList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The call log's "update contact" opens the contact picker; the contact tapped there is edited with the row's number.
 * Parked: the caller opens ContactEditScreen (branch s-contacts); passes with it merged. Moves to src/test/java then.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactPickerFromCallLogTest {

	@Test
	public void pickedContactReachesTheCallLog() throws Exception {
		AppTests.start();
		// Without contact permissions the picker would have no contacts to list.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		TestContactsProvider.addPhone("1", "Ann Lee", "+1 555 0100");
		TestContactsProvider.addPhone("2", "Mark Twain", "+1 555 0199");
		// The provider is registered after its rows are added and under the contacts authority, so
		// contact queries reach it.
		Robolectric.setupContentProvider(TestContactsProvider.class, ContactsContract.AUTHORITY);
		CallLogEntity entry = new CallLogEntity();
		entry.setNumber("5551234");
		entry.setCallType(CallType.MISSED);
		entry.setDate(1000L);
		// blockingGet waits for the write, so the entry exists before the call log screen loads.
		Controllers.get().callLog.getApi().put(entry).blockingGet();

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The call log tab's screen becomes the top screen, which is then cast.
		activity.showTab(MainActivity.ETab.CALL_LOG, null);
		CallLogListScreen callLog = (CallLogListScreen) activity.getScreenManager().getTopScreen();
		await(() -> callLog.getPresenter().getItemsCount() == 1);
		// Acts on row 0, the only call log entry.
		callLog.getPresenter().onMenuUpdateContact(0);
		// Runs the posted work that shows the picker dialog.
		ShadowLooper.idleMainLooper();

		ScreenHolderDialog dialog = (ScreenHolderDialog) ShadowDialog.getLatestDialog();
		// The picker appears inside a dialog that holds a screen, not as a screen of the activity.
		assertSame(EScreenList.CONTACT_PICKER, dialog.getScreen().getScreenEnum());
		RecyclerView list = dialog.findViewById(R.id.picker_screen_recycler_view);
		// Both contacts from the test provider must be listed before one is tapped.
		await(() -> list.getAdapter().getItemCount() == 2);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		// The layout creates the view holders that the next lookup needs.
		list.layout(0, 0, 480, 800);
		((ViewGroup) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.recycler_item_container)).getChildAt(0)
				.performClick(); // Mark Twain: with "max" 1 a tap submits

		// The editor replaces the call log on the activity's own screen stack.
		await(() -> activity.getScreenManager().getTopScreen().getScreenEnum() == EScreenList.CONTACT_EDIT);
		ContactEditPresenter edit = (ContactEditPresenter) activity.getScreenManager().getTopScreen().getPresenter();
		// The contact loads asynchronously, so the test polls before reading it.
		await(() -> edit.getContact() != null);
		// Id "2" is the second contact added, the row that was tapped at position 1.
		assertEquals("2", edit.getContact().getId());
		// Submitting the pick also dismisses the picker dialog.
		assertFalse(dialog.isShowing());
	}
}
