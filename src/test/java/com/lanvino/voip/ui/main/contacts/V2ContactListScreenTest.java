/*
 * Starts the app, grants contact reading, and backs the contacts authority with a provider holding
 * two phone contacts. It then checks that the contacts screen is on top with three tabs and that
 * its list shows both names in row order. Selecting the second tab must empty the list. The texts
 * helper gathers the visible text of a laid-out list, so the assertion compares what a user would
 * read.
 */
package com.lanvino.voip.ui.main.contacts;

import static com.lanvino.common.AppTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanvino.common.AppTests;
import com.lanvino.common.controller.contacts.TestContactsProvider;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.misc.EScreenList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** From the app's start: the contacts tab lists the device's contacts; its Buddies tab the buddy list. */
@RunWith(RobolectricTestRunner.class)
public class V2ContactListScreenTest {

	/**
	 * Appends the text of each visible TextView in depth-first child order and returns the same
	 * list; a hidden TextView is skipped, while ViewGroups are walked whatever their visibility.
	 */
	private static List<String> texts(View view, List<String> into) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			into.add(((TextView) view).getText().toString());
		} else if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				texts(((android.view.ViewGroup) view).getChildAt(i), into);
			}
		}
		return into;
	}

	@Test
	public void contactsTabListsDeviceContactsAndBuddiesTabTheBuddies() throws Exception {
		AppTests.start();
		// The permission is granted before the provider is set up and the activity is built, so
		// the first contacts load may read the device's contacts.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		TestContactsProvider.addPhone("1", "Ann Lee", "+1 555 0100");
		TestContactsProvider.addPhone("2", "Mark Twain", "+1 555 0199");
		// Registering under ContactsContract.AUTHORITY sends the app's contact queries to the test
		// provider filled by the two addPhone calls.
		Robolectric.setupContentProvider(TestContactsProvider.class, ContactsContract.AUTHORITY);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		assertSame(EScreenList.CONTACT_LIST, activity.getScreenManager().getTopScreen().getScreenEnum());
		TabLayout tabs = activity.findViewById(R.id.v2_contacts_list_screen_tabs);
		assertEquals(3, tabs.getTabCount());
		RecyclerView list = activity.findViewById(R.id.multi_state_view_recycler);
		// Waits until the adapter is attached and holds two rows, one per added contact.
		await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		List<String> shown = texts(list, new ArrayList<>());
		// Each row shows first and last name as separate texts, so two rows give four entries:
		// "Ann", "Lee", "Mark", "Twain".
		assertEquals("[Ann, Lee, Mark, Twain]", shown.toString());

		// the Buddies tab shows the buddy list (no IM account: empty)
		tabs.getTabAt(1).select();
		// Index 1 is the second tab; with no IM account its list must empty.
		await(() -> list.getAdapter().getItemCount() == 0);
	}
}
