/*
 * Starts a local XsiServer with two directory entries and points the BroadWorks settings at it. It
 * then creates and registers a SIP account and opens the contacts tab, expecting the BroadWorks
 * presenter. The Directory tab lists both entries, and a search narrows the list to one. Tapping
 * that entry opens the editor filled from it, with the number and the extension as two phones.
 * Save stores a device contact that can be found by the extension. The view helpers come from
 * ContactsListScreenTest, and the server is stopped in finally.
 */
package com.lanvino.voip.ui.main.contacts;

import static com.lanvino.common.AppTests.await;
import static com.lanvino.voip.ui.main.contacts.ContactsListScreenTest.openContactsTab;
import static com.lanvino.voip.ui.main.contacts.ContactsListScreenTest.rows;
import static com.lanvino.voip.ui.main.contacts.ContactsListScreenTest.tapFirstRow;
import static com.lanvino.voip.ui.main.contacts.ContactsListScreenTest.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;

import com.broadsoft.xsi.XsiServer;
import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.contacts.TestContactsProvider;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.contacts.broadworks.BroadWorksContactsListPresenter;
import com.lanvino.voip.ui.main.misc.EScreenList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * From the app's start under BroadWorks: the contacts tab's Directory lists the enterprise directory
 * loaded from XSI; a tapped entry opens the contact editor filled from it, and Save stores it as a device contact.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsListScreenBroadWorksTest {

	@Test
	public void broadWorksDirectoryEntryIsAddedAsDeviceContact() throws Exception {
		// Built with a user, a password and two directory entries given as alternating keys and
		// values; Bob has a number and an extension, Carol only a number.
		XsiServer server = new XsiServer("alice@bw.example", "xsi-pw", Arrays.asList(
				new XsiServer.Entry("directory", "userId", "bob@bw.example", "firstName", "Bob", "lastName", "Stone",
						"number", "2001", "extension", "201"),
				new XsiServer.Entry("directory", "userId", "carol@bw.example", "firstName", "Carol", "lastName", "Bay",
						"number", "2002")));
		// Everything after the server is created runs inside try, so the finally block stops the
		// server even when a step fails.
		try {
			AppTests.start();
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
			Robolectric.setupContentProvider(TestContactsProvider.class, ContactsContract.AUTHORITY);
			Controllers c = Controllers.get();
			// The XSI address comes from the local server, and the username and password match the
			// ones the server was built with.
			c.settings.set(ESetting.BroadWorksXsiServer, server.getUrl());
			c.settings.set(ESetting.BroadWorksXsiUsername, "alice");
			c.settings.set(ESetting.BroadWorksXsiPassword, "xsi-pw");
			c.settings.set(ESetting.BroadWorksEnabled, true);
			// a SIP account registering with BroadWorks on loads the directory (licence refused: enabled and logged in directly)
			AccountTemplate t = AppTests.template(EAccountType.Sip, "alice", "bw.example");
			t.set(EAccountSetting.Password, "sip-pw");
			Account alice = AppTests.create(t);
			alice.enable();
			// Reaches the registration manager through the stack that AppTests.stack returns.
			AppTests.stack().getRegistrationManager().loginAccount(alice);
			await(() -> alice.getAccountStatus() == EAccountStatus.Registered);

			MainActivity activity = openContactsTab(BroadWorksContactsListPresenter.class);
			TabLayout tabs = activity.findViewById(R.id.contacts_list_screen_tabs);
			// texts walks the tab strip depth-first, so labels come in tab order and Directory is
			// at index 3.
			assertEquals("[Contacts, Buddies, Favorites, Directory]", texts(tabs, new ArrayList<>()).toString());
			RecyclerView list = activity.findViewById(R.id.contacts_list_screen_list);
			tabs.getTabAt(3).select();
			// Each row yields first and last name as separate texts, so two entries give four
			// strings in list order.
			await(() -> rows(list).equals(Arrays.asList("Bob", "Stone", "Carol", "Bay")));
			// searched by name
			ViewGroup search = activity.findViewById(R.id.contacts_list_screen_search_view);
			((EditText) search.getChildAt(0)).setText("sto");
			// Lower-case "sto" still matches Stone, so the search ignores case; Carol Bay drops
			// out.
			await(() -> rows(list).equals(Arrays.asList("Bob", "Stone")));

			// Bob's entry opens the editor filled from it; Save stores him on the device and the list is back
			tapFirstRow(list);
			await(() -> activity.getScreenManager().getTopScreen().getScreenEnum() == EScreenList.CONTACT_EDIT);
			// Lets pending main-thread work run before the editor's fields are read.
			AppTests.idle();
			assertEquals("Bob", ((EditText) activity.findViewById(R.id.contact_edit_first_name)).getText().toString());
			assertEquals("Stone", ((EditText) activity.findViewById(R.id.contact_edit_last_name)).getText().toString());
			// The entry's number, then its extension, each become a phone row in that order.
			assertEquals("[2001, 201]", texts(activity.findViewById(R.id.contact_edit_phones), new ArrayList<>()).toString());
			activity.findViewById(R.id.contact_edit_save_button).performClick();
			// After Save, the top screen returns to the contacts list.
			await(() -> activity.getScreenManager().getTopScreen().getScreenEnum() == EScreenList.CONTACT_LIST);
			assertEquals(1, TestContactsProvider.NAMES.size());
			String[] name = TestContactsProvider.NAMES.get(0);
			assertEquals("Bob Stone", name[1] + " " + name[2]);
			// Found by the extension 201, showing the extension was stored as a phone number of
			// the new contact.
			assertEquals(name[0], c.contacts.getContactsApi().getContact().byNumber("201").asMaybe().blockingGet().getId());
		} finally {
			// Stopped even when an assertion fails, so the server does not outlive the test.
			server.stop();
		}
	}
}
