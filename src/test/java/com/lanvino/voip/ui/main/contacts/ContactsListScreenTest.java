/*
 * Shared helpers for the contacts-tab tests, plus one Bria X test. texts gathers the visible,
 * non-empty text of a view tree. rows lays a list out and gathers its texts. tapFirstRow clicks
 * the first row's content. openContactsTab builds the activity and checks the top screen and its
 * presenter class. The test turns on FeatureX and IM presence and registers alice with two
 * buddies. It checks that the Team tab lists only the buddy in alice's domain, that the toolbar
 * spinner filters by presence, that the Buddies tab keeps the other buddy, and that a team row
 * opens the buddy details.
 */
package com.lanvino.voip.ui.main.contacts;

import static com.lanvino.common.AppTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.main.im.ImTests;
import com.lanvino.voip.ui.main.misc.EScreenList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * From the app's start: the brands' contacts tab (ContactsListScreen) with its brand's presenter; Bria X
 * here, BroadWorks in ContactsListScreenBroadWorksTest (a class of its own: the presenter outlives a test).
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsListScreenTest {

	/**
	 * Depth-first walk that appends to the given list and returns it; a TextView counts only if it
	 * is itself visible and non-empty, and the visibility of enclosing groups is not checked.
	 */
	static List<String> texts(View view, List<String> into) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
			into.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), into);
			}
		}
		return into;
	}

	/**
	 * Measures and lays the list out at 480 by 800 before reading it, so the RecyclerView has row
	 * children to walk.
	 */
	static List<String> rows(RecyclerView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return texts(list, new ArrayList<>());
	}

	/**
	 * Clicks the first child inside the first row's recycler_item_container; the list must already
	 * be laid out, for example by rows.
	 */
	static void tapFirstRow(RecyclerView list) {
		((ViewGroup) list.getChildAt(0).findViewById(R.id.recycler_item_container)).getChildAt(0).performClick();
	}

	/** The launcher activity on its contacts tab; the tab is the brands' screen, with the given presenter. */
	static MainActivity openContactsTab(Class<?> presenter) throws Exception {
		// One idle after setup, so the first tab's screen is in place before it is read.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppTests.idle();
		AbstractScreen<?> screen = activity.getScreenManager().getTopScreen();
		assertSame(EScreenList.CONTACT_LIST, screen.getScreenEnum());
		// Compares the exact runtime class, so a subclass of the expected presenter fails the
		// check.
		assertSame(presenter, screen.getPresenter().getClass());
		return activity;
	}

	@Test
	public void featureXTeamTabListsTheTeamsBuddies() throws Exception {
		AppTests.start();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		// Both settings are written before the activity is built, so the contacts screen sees them
		// when it sets up its tabs.
		Controllers.get().settings.set(ESetting.FeatureX, true);
		Controllers.get().settings.set(ESetting.ImPresence, true);
		// alice@example.com's team: her buddies in example.com
		ImTests.addBuddies(ImTests.registerAlice(), "bob@example.com", "carol@other.org");

		MainActivity activity = openContactsTab(BriaXContactsListPresenter.class);
		TabLayout tabs = activity.findViewById(R.id.contacts_list_screen_tabs);
		assertEquals("[Contacts, Buddies, Favorites, Team]", texts(tabs, new ArrayList<>()).toString());
		RecyclerView list = activity.findViewById(R.id.contacts_list_screen_list);
		// Index 3 is Team, per the label check above.
		tabs.getTabAt(3).select();
		await(() -> list.getAdapter().getItemCount() == 1);
		assertEquals("[Bob]", rows(list).toString());
		// the team's sub-filter: Online hides offline Bob
		Spinner spinner = activity.findViewById(R.id.screen_toolbar_left_spinner);
		assertEquals(View.VISIBLE, spinner.getVisibility());
		spinner.setSelection(1);
		await(() -> list.getAdapter().getItemCount() == 0);
		// Position 0 brings back the unfiltered team list, so Bob's single row returns.
		spinner.setSelection(0);
		await(() -> list.getAdapter().getItemCount() == 1);
		// the Buddies tab keeps the others
		tabs.getTabAt(1).select();
		await(() -> rows(list).contains("Carol"));
		// Carol's row is there and the count is one, so Bob is not also listed under Buddies.
		assertEquals(1, list.getAdapter().getItemCount());
		// a team member's row opens the buddy's details
		tabs.getTabAt(3).select();
		// Waits for Bob's row after switching back, since the list refills before it can be
		// tapped.
		await(() -> rows(list).contains("Bob"));
		tapFirstRow(list);
		await(() -> activity.getScreenManager().getTopScreen().getScreenEnum() == EScreenList.BUDDY_DISPLAY);
	}
}
