/*
 * Holds a contact's id, names, matched data and photo for list and chip views, and is filled in
 * through its Builder. The string setters turn null into an empty string, except the image URI,
 * which stays null. getAvatarUri returns null for a null or empty image URI.
 */
package com.lanvino.common.util.t9;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.uireusable.datatypes.IPersonListItem;
import com.lanvino.common.uireusable.datatypes.IdentifiableChipEntry;

/**
 * A contact row of the contact lists and pickers: id, names, the data the query matched (a number
 * or softphone) with its type, and the photo.
 */
public class ContactDataItem implements IPersonListItem, IdentifiableChipEntry {

	private String mId = "";
	private String mFirstName = "";
	private String mLastName = "";
	private String mQueryData = "";
	private String mQueryDataType = "";
	private String mImageUri;
	private int mImageId;

	private ContactDataItem() {
	}

	public static Builder createBuilder() {
		return new Builder();
	}

	@Override
	public String getFirstName() {
		return mFirstName;
	}

	@Override
	public String getLastName() {
		return mLastName;
	}

	@NonNull
	@Override
	public String getQueryData() {
		return mQueryData;
	}

	@NonNull
	@Override
	public String getQueryDataType() {
		return mQueryDataType;
	}

	@Nullable
	@Override
	public Uri getAvatarUri() {
		return TextUtils.isEmpty(mImageUri) ? null : Uri.parse(mImageUri);
	}

	@Override
	public int getImageId() {
		return mImageId;
	}

	/** The contact id (SIP buddies are matched to contacts by it). */
	@NonNull
	@Override
	public String getUniqueIdentifier() {
		return mId;
	}

	@Override
	public String getDisplayName() {
		// For example, first "Ann" with last "" gives "Ann", and last "Lee" gives "Ann Lee". An
		// empty first name with last "Lee" gives " Lee".
		return TextUtils.isEmpty(mLastName) ? mFirstName : mFirstName + " " + mLastName;
	}

	public static class Builder {
		/**
		 * Each builder has one item, and build() hands out that same instance, so setters called
		 * afterwards still change it.
		 */
		private final ContactDataItem mItem = new ContactDataItem();

		public Builder setId(String id) {
			mItem.mId = id != null ? id : "";
			return this;
		}

		public Builder setFirstName(String firstName) {
			mItem.mFirstName = firstName != null ? firstName : "";
			return this;
		}

		public Builder setLastName(String lastName) {
			mItem.mLastName = lastName != null ? lastName : "";
			return this;
		}

		public Builder setQueryData(String queryData) {
			mItem.mQueryData = queryData != null ? queryData : "";
			return this;
		}

		public Builder setQueryDataType(String queryDataType) {
			mItem.mQueryDataType = queryDataType != null ? queryDataType : "";
			return this;
		}

		public Builder setImageUri(String imageUri) {
			// Unlike the setters above, null is stored as is; getAvatarUri checks for it.
			mItem.mImageUri = imageUri;
			return this;
		}

		public Builder setImageId(int imageId) {
			mItem.mImageId = imageId;
			return this;
		}

		public ContactDataItem build() {
			return mItem;
		}
	}
}
