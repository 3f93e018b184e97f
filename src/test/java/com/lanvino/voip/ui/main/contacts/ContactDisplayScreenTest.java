/*
 * Waits for the controllers, builds the stack, grants contact permissions, and registers a
 * contacts provider with one contact, id 7, holding two numbers. It stores a call-log entry for
 * one of those numbers, linked to that id. It then opens the call-log tab, checks that the row
 * allows view-contact, and taps the row's contact button. Finally it polls until the details
 * screen lists both numbers and checks the name and the order of the numbers.
 */
package com.lanvino.voip.ui.main.contacts;

import static com.lanvino.common.AppTests.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.ContactsContract;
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

/** A call-log row of a known contact opens the contact's details (name and numbers from the device). */
@RunWith(RobolectricTestRunner.class)
public class ContactDisplayScreenTest {

	@Test
	public void callLogRowShowsItsContact() throws Exception {
		// Ends as soon as Controllers is no longer destroyed, or after 600 idles.
		for (int i = 0; i < 600 && Controllers.isDestroyed(); i++) idle();
		AppTests.stack();
		// Granted before the provider is registered and the activity is built, so reads of the
		// device contacts are permitted.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		// Two rows with the same id and name make one contact with two phone numbers, in insertion
		// order, which the index checks at the end rely on.
		TestContactsProvider.addPhone("7", "Ann Lee", "5551234");
		TestContactsProvider.addPhone("7", "Ann Lee", "5550000");
		// Registers the test provider under the contacts authority, so ContactsContract queries
		// resolve to it.
		Robolectric.setupContentProvider(TestContactsProvider.class, ContactsContract.AUTHORITY);
		CallLogEntity e = new CallLogEntity();
		e.setNumber("5551234");
		// The contact id ties the row to the device contact; that link is what enables
		// view-contact.
		e.setContactId("7");
		e.setDisplayName("Ann Lee");
		e.setCallType(CallType.INCOMING);
		Controllers.get().callLog.getApi().put(e).blockingGet();

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.showTab(MainActivity.ETab.CALL_LOG, null);
		CallLogListPresenter presenter = ((CallLogListScreen) activity.getScreenManager().getTopScreen()).getPresenter();
		for (int i = 0; i < 100 && presenter.getItemsCount() < 1; i++) idle();
		assertTrue(presenter.isMenuViewContactEnabled(0));

		// the row's contact button opens the details
		presenter.onItemContactButtonClicked(0);
		// Starts as null because the details screen and its phone list may not exist yet.
		LinearLayout numbers = null;
		// Repeats findViewById each round, since the list appears only once the screen is shown;
		// stops at two children or after 100 idles.
		for (int i = 0; i < 100 && (numbers == null || numbers.getChildCount() < 2); i++) {
			idle();
			numbers = activity.findViewById(R.id.contact_display_phones);
		}
		assertEquals(EScreenList.CONTACT_DISPLAY, activity.getScreenManager().getTopScreen().getScreenEnum());
		assertEquals("Ann Lee", ((TextView) activity.findViewById(R.id.contact_display_name)).getText().toString());
		// Numbers come back in the order they were added to the provider.
		assertEquals("5551234", ((TextView) numbers.getChildAt(0)).getText().toString());
		assertEquals("5550000", ((TextView) numbers.getChildAt(1)).getText().toString());
	}
}
