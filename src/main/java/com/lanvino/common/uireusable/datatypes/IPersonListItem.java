package com.lanvino.common.uireusable.datatypes;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A person row: names, avatar and, while searching, the data that matched the query and its type.
 */
public interface IPersonListItem extends IdentifiableDataItem {

	String getFirstName();

	String getLastName();

	@Nullable
	Uri getAvatarUri();

	@NonNull
	String getUniqueIdentifier();

	/** Key of the avatar in the image cache; 0 when the item has no photo id. */
	default int getImageId() {
		return 0;
	}

	/** The value that matched the search query; empty when there is none. */
	@NonNull
	default String getQueryData() {
		return "";
	}

	@NonNull
	default String getQueryDataType() {
		return "";
	}
}
