package com.lanvino.common.controller.contacts.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lanvino.common.controller.contacts.local.favorites.FavoriteDataItem;
import com.lanvino.common.controller.contacts.local.favorites.FavoritesApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Pending (moves to src/test/java once ContactsController compiles: it waits for RCtrlBase,
 * IController, Controllers, CpcStorIOSQLite and BuddyPresence from other areas).
 * A favorite added through the contacts controller is still there after the controller restarts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FavoritesRestartTest {

	@Test
	public void favoriteKeptAcrossRestartAndRemoved() {
		ContactsController first = new ContactsController(RuntimeEnvironment.getApplication());
		first.onStartCtrl(null);
		FavoriteDataItem ann = new FavoriteDataItem();
		ann.id = 7;
		ann.name = "Ann Lee";
		assertTrue(first.getFavoritesApi().addFavorite(ann));
		first.onDestroyCtrl();

		ContactsController second = new ContactsController(RuntimeEnvironment.getApplication());
		second.onStartCtrl(null);
		FavoritesApi api = second.getFavoritesApi();
		assertEquals("Ann Lee", api.getFavorite(7).name);
		assertTrue(api.removeFavorite(7));
		assertNull(api.getFavorite(7));
		second.onDestroyCtrl();
	}
}
