/*
 * Seeds a test contacts provider with two contacts, registers it under the ContactsContract
 * authority, and runs T9DataProvider searches against it. The search helper turns the provider's
 * asynchronous filtering into a blocking call: it waits for onDataLoaded, detaches the listener,
 * and expects exactly one match. The assertions pair match type 0 with a name hit and 1 with a
 * number hit.
 */
package com.lanvino.common.uireusable.dataprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.ContactsContract;

import com.lanvino.common.AppTests;
import com.lanvino.common.controller.contacts.TestContactsProvider;
import com.lanvino.common.util.t9.T9ListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * T9 smart-dial search over the device's contacts: keypad digits match a name or a number.
 */
@RunWith(RobolectricTestRunner.class)
public class T9SearchTest {

	/**
	 * A fresh latch and listener per call; detaching afterwards means the next search's listener
	 * is not sharing with this one.
	 */
	private static T9ListItem search(T9DataProvider provider, String digits) throws InterruptedException {
		CountDownLatch loaded = new CountDownLatch(1);
		provider.attachListener(new IFilterableDataProvider.DataProviderListener() {
			@Override public void onDataLoading() { }
			@Override public void onDataLoaded(boolean isEmpty) { loaded.countDown(); }
		});
		provider.filterData(digits);
		// A 10 s upper bound; if loading never reports, the test fails instead of hanging.
		assertTrue(loaded.await(10, TimeUnit.SECONDS));
		provider.detachListener();
		assertEquals(1, provider.getItemsCount());
		return provider.getItemAt(0);
	}

	@Test
	public void digitsMatchNameOrNumber() throws Exception {
		AppTests.start();
		TestContactsProvider.addPhone("1", "Jane Doe", "+1 555 0100");
		TestContactsProvider.addPhone("2", "Mark Twain", "+1 555 0199");
		Robolectric.setupContentProvider(TestContactsProvider.class, ContactsContract.AUTHORITY);
		T9DataProvider provider = new T9DataProvider(RuntimeEnvironment.getApplication());

		T9ListItem byName = search(provider, "526"); // J-A-N
		assertEquals("Jane Doe", byName.getDisplayName());
		assertEquals(0, byName.getMatchType());

		// 0199 appears only in Mark Twain's number (Jane's ends in 0100), which is why exactly one
		// item is expected.
		T9ListItem byNumber = search(provider, "0199");
		assertEquals("Mark Twain", byNumber.getDisplayName());
		assertEquals(1, byNumber.getMatchType());
		provider.clean();
	}
}
