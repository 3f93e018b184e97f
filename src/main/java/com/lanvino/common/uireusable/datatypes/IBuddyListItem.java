/*
 * Getters only, with no method that changes the item; the presence icon and the note are the only
 * values built against a Context the caller passes in, and getBuddy exposes the underlying Buddy.
 */
package com.lanvino.common.uireusable.datatypes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.presence.BuddyPresence;

/** A buddy row: names, account, presence icon and note, avatar and index letter. */
public interface IBuddyListItem {

	String getDisplayName();

	String getFirstName();

	String getLastName();

	String getAccountNickname();

	BuddyPresence getPresence();

	Drawable getPresenceIcon(@NonNull Context context);

	Bitmap getAvatarIcon();

	String getNote(@NonNull Context context);

	char getIndexLetter();

	Bitmap getPreloadedBitmap();

	Buddy getBuddy();
}
