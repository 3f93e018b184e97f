/*
 * Stores a missed call with no contact, opens the call-log tab, and uses add-contact on the row.
 * This opens the editor, whose first phone row holds the number. It types a first and last name,
 * clicks Save, and waits until the editor is no longer the top screen. It then checks that the
 * provider holds one name row with those names, that the app's contacts API finds that contact by
 * the number, and that the call log is shown again.
 */
package com.lanvino.voip.ui.main.contacts;

import static com.lanvino.common.AppTests.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.calllog.db.CallLogEntity;
import com.lanvino.common.controller.calllog.db.CallType;
import com.lanvino.common.controller.contacts.TestContactsProvider;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.calllog.refactoring.CallLogListPresenter;
import com.lanvino.voip.ui.main.calllog.refactoring.CallLogListScreen;
import com.lanvino.voip.ui.main.misc.EScreenList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** "Add to contacts" from a call-log row opens the contact editor with the number; Save stores a device contact. */
@RunWith(RobolectricTestRunner.class)
public class ContactEditScreenTest {

	@Test
	public void addToContactsFromCallLogSavesDeviceContact() throws Exception {
		// Ends once Controllers is no longer destroyed, or after 600 idles.
		for (int i = 0; i < 600 && Controllers.isDestroyed(); i++) idle();
		AppTests.stack();
		// The write permission is needed for Save to store the contact.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		// The provider starts with no rows, so the single NAMES row checked later can only come
		// from Save.
		Robolectric.setupContentProvider(TestContactsProvider.class, ContactsContract.AUTHORITY);
		CallLogEntity e = new CallLogEntity();
		e.setNumber("5551234");
		e.setCallType(CallType.MISSED);
		// No contact id or display name is set, so the number has no contact; this is what makes
		// add-contact available.
		Controllers.get().callLog.getApi().put(e).blockingGet();

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.showTab(MainActivity.ETab.CALL_LOG, null);
		CallLogListPresenter presenter = ((CallLogListScreen) activity.getScreenManager().getTopScreen()).getPresenter();
		for (int i = 0; i < 100 && presenter.getItemsCount() < 1; i++) idle();
		assertTrue(presenter.isMenuAddContactEnabled(0));

		// Index 0 is the only row.
		presenter.onMenuAddContact(0);
		idle();
		assertEquals(EScreenList.CONTACT_EDIT, activity.getScreenManager().getTopScreen().getScreenEnum());
		LinearLayout phones = activity.findViewById(R.id.contact_edit_phones);
		assertEquals("5551234", ((TextView) phones.getChildAt(0)).getText().toString());
		((EditText) activity.findViewById(R.id.contact_edit_first_name)).setText("Bob");
		((EditText) activity.findViewById(R.id.contact_edit_last_name)).setText("Smith");
		// Save is triggered through the button's click, the same path a user takes.
		activity.findViewById(R.id.contact_edit_save_button).performClick();
		// Polls until the top screen is no longer the editor, up to 100 idles; a timeout is caught
		// by the asserts below.
		for (int i = 0; i < 100 && activity.getScreenManager().getTopScreen().getScreenEnum() == EScreenList.CONTACT_EDIT; i++) idle();

		// the device contact holds the names and the call-log number; the call log is shown again
		assertEquals(1, TestContactsProvider.NAMES.size());
		// A NAMES row holds the contact id at 0, then the first and last name at 1 and 2, as the
		// asserts use it.
		String[] name = TestContactsProvider.NAMES.get(0);
		assertEquals("Bob Smith", name[1] + " " + name[2]);
		// The lookup by number must return the id stored in the provider, showing the number was
		// saved against the new contact.
		assertEquals(name[0], Controllers.get().contacts.getContactsApi().getContact().byNumber("5551234").asMaybe().blockingGet().getId());
		assertEquals(EScreenList.CALL_LOG, activity.getScreenManager().getTopScreen().getScreenEnum());
	}
}
