/*
 * Writes a BuddyRequest into a Parcel and reads it back through CREATOR, expecting an equal
 * request of the same type. It then checks that equality ignores the second and fifth constructor
 * arguments but not the third.
 */
package com.lanvino.common.controller.contacts.buddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A subscription request survives parcelling (the notice hands it over) and is one request per account and address. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BuddyRequestTest {

	@Test
	public void parcelledRequestIsTheSameRequestWhateverItsName() {
		BuddyRequest request = new BuddyRequest("ann@example.org", "Ann", "work", IBuddyRequest.EBuddyRequestType.Xmpp, true);
		Parcel parcel = Parcel.obtain();
		request.writeToParcel(parcel, 0);
		// Rewinds to the start, because reading begins where writing stopped; without this,
		// createFromParcel would read past the written data.
		parcel.setDataPosition(0);
		BuddyRequest copy = BuddyRequest.CREATOR.createFromParcel(parcel);
		parcel.recycle();

		assertEquals(request, copy);
		assertEquals(IBuddyRequest.EBuddyRequestType.Xmpp, copy.getType());
		// Only the display name and the boolean differ here, and the requests are still equal.
		assertEquals(request, new BuddyRequest("ann@example.org", "Someone else", "work", IBuddyRequest.EBuddyRequestType.Xmpp, false));
		// Only the third argument changes, and equality fails.
		assertNotEquals(request, new BuddyRequest("ann@example.org", "Ann", "home", IBuddyRequest.EBuddyRequestType.Xmpp, true));
	}
}
