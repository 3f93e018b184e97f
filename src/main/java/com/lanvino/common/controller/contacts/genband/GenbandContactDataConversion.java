/*
 * Builds the contact with the friend's address as its id and copies only the names. No numbers or
 * presence are set. The names are never null, so the joined display name never reads "null"; "Ann"
 * and "" give "Ann".
 */
package com.lanvino.common.controller.contacts.genband;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.contacts.local.Contact;

/** Turns a Genband friend into a contact (type GENBAND_FRIEND, id = the friend's address). */
public final class GenbandContactDataConversion {

	private GenbandContactDataConversion() {
	}

	@NonNull
	public static Contact getFriendsContact(@NonNull GenbandFriendDataObject friend) {
		Contact contact = new Contact(Contact.Type.GENBAND_FRIEND, friend.getAddress());
		contact.setFirstName(friend.getFirstName());
		contact.setLastName(friend.getLastName());
		contact.setDisplayName((friend.getFirstName() + " " + friend.getLastName()).trim());
		return contact;
	}
}
