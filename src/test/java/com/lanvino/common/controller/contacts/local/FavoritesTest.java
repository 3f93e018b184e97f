package com.lanvino.common.controller.contacts.local;

import static com.lanvino.common.AppTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.ContactsContract;

import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contacts.TestContactsProvider;
import com.lanvino.common.controller.contacts.local.favorites.FavoriteDataItem;
import com.lanvino.common.controller.contacts.local.favorites.FavoritesApi;
import com.lanvino.common.controller.contacts.local.favorites.FavoritesApiImpl;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * From the app's start: favorites added, listed and searched; a change of the device's contacts
 * renames a favorite and drops one whose contact is gone; the next start reads them back; removed.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
	private final Context mContext = RuntimeEnvironment.getApplication();

	private static FavoriteDataItem favorite(int id, String name) {
		FavoriteDataItem item = new FavoriteDataItem();
		item.id = id;
		item.name = name;
		return item;
	}

	@Test
	public void favoritesListedSearchedReconciledAndKept() throws Exception {
		AppTests.start();
		TestContactsProvider.addPhone("1", "Ann Lee", "+1 555 0100");
		TestContactsProvider.addPhone("2", "Mark Twain", "+1 555 0199");
		Robolectric.setupContentProvider(TestContactsProvider.class, ContactsContract.AUTHORITY);
		FavoritesApi api = Controllers.get().contacts.getFavoritesApi();
		IFilterableDataProvider<FavoriteDataItem> provider = api.getFavoritesProvider();

		assertTrue(api.addFavorite(favorite(1, "Ann")));
		assertTrue(api.addFavorite(favorite(2, "Mark Twain")));
		assertTrue(api.addFavorite(favorite(7, "Gone Away")));
		await(() -> !provider.isDataLoading() && provider.getItemsCount() == 3);
		// the whole name, any case; a part of the name finds it too
		provider.filterData("mark twain");
		await(() -> !provider.isDataLoading() && provider.getItemsCount() == 1);
		assertEquals("Mark Twain", provider.getItemAt(0).name);
		provider.filterData("");
		await(() -> !provider.isDataLoading() && provider.getItemsCount() == 3);
		provider.filterData("TWA");
		await(() -> !provider.isDataLoading() && provider.getItemsCount() == 1);
		assertEquals("Mark Twain", provider.getItemAt(0).name);
		provider.filterData("");
		await(() -> !provider.isDataLoading() && provider.getItemsCount() == 3);

		// the device's contacts change: names follow them, a favorite without its contact goes
		mContext.getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
		await(() -> api.getFavorite(7) == null && "Ann Lee".equals(api.getFavorite(1).name));

		// the next start reads the favorites back from their database
		FavoritesApi next = new FavoritesApiImpl(mContext, Controllers.get().contacts);
		assertEquals("Ann Lee", next.getFavorite(1).name);
		assertTrue(next.removeFavorite(2));
		assertNull(api.getFavorite(2));
		next.destroy();
	}
}
