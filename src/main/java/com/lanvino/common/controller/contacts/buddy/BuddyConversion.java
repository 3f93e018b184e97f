/*
 * Builds a Contact view of a buddy, copying its names, presence and account and choosing the
 * richest display name and photo. A SIP buddy with a contact id becomes a local-and-buddy contact,
 * and any other buddy becomes a plain buddy contact.
 */
package com.lanvino.common.controller.contacts.buddy;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.im.ImpsUtils;

public class BuddyConversion {
	@NonNull
	public static Contact getContact(@NonNull Buddy buddy) {
		Contact contact = new Contact(getType(buddy), getContactId(buddy));
		contact.setBuddyKey(ImpsUtils.getBuddyKey(buddy));
		contact.setDisplayName(getDisplayName(buddy));
		contact.setFirstName(buddy.getFirstName());
		contact.setLastName(buddy.getLastName());
		contact.setPhoto(getPhoto(buddy));
		contact.setPresence(buddy.getPresence());
		contact.setAccount(buddy.getAccountNickname());
		return contact;
	}

	@NonNull
	private static Contact.Type getType(@NonNull Buddy buddy) {
		final String contactId = getContactId(buddy);

		// An empty id, which every non-SIP buddy gets, means there is no linked local contact.
		return contactId.isEmpty() ? Contact.Type.BUDDY : Contact.Type.LOCAL_AND_BUDDY;
	}

	@NonNull
	private static String getContactId(@NonNull Buddy buddy) {
		if (buddy.getBuddyType() == Buddy.EBuddyType.SIP) {
			if (buddy instanceof SipBuddy) {
				return ((SipBuddy) buddy).getContactId();
			}
		}

		return "";
	}

	@NonNull
	private static String getDisplayName(@NonNull Buddy buddy) {
		String result = null;

		// An XMPP buddy's vCard formatted name wins when it is non-empty, and otherwise the
		// buddy's own display name is used.
		if (buddy instanceof XmppBuddy) {
			final VCard vCard = ((XmppBuddy) buddy).getVCard();

			if (vCard != null && !TextUtils.isEmpty(vCard.getFormattedName())) {
				result = vCard.getFormattedName();
			}
		}

		if (result == null) {
			result = buddy.getDisplayName();
		}

		return result;
	}

	@Nullable
	public static Bitmap getPhoto(@NonNull Buddy buddy) {
		if (buddy instanceof XmppBuddy) {
			final XmppBuddy xmppBuddy = (XmppBuddy) buddy;
			final VCard vCard = xmppBuddy.getVCard();

			// The vCard avatar takes precedence, and without it the result falls back to
			// getAvatarIcon, which is null until a presence is set.
			if (vCard != null && vCard.getAvatar() != null) {
				return xmppBuddy.getVCard().getAvatar();
			}
		}

		return buddy.getAvatarIcon();
	}
}
