package com.lanvino.common.controller.contacts.local.favorites;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.uireusable.datatypes.IPersonListItem;

/**
 * One favorite, a row of the "Favorites" table. Its id is the local contact's id. Listed as a person row: the
 * name as its one name line.
 */
public class FavoriteDataItem implements IPersonListItem {

	/** Local contact id; the row's _id. */
	public int id;
	public String name;
	public String imageUri;
	/** 0 = none. */
	public int preferredAction;
	public String preferredAddress;

	@Override
	public String getFirstName() {
		return name != null ? name : "";
	}

	@Override
	public String getLastName() {
		return "";
	}

	@Nullable
	@Override
	public Uri getAvatarUri() {
		return imageUri != null ? Uri.parse(imageUri) : null;
	}

	@NonNull
	@Override
	public String getUniqueIdentifier() {
		return String.valueOf(id);
	}
}
