/*
 * A smart-dial result row is filled in through its Builder, which writes straight into one
 * T9ListItem and returns that same object from build(). No setter checks or converts its value, so
 * unset strings stay null, and the match type and number type stay 0.
 */
package com.lanvino.common.util.t9;

/**
 * One smart-dial result: a contact's number, softphone or vCard number and how it matched
 * (0 name, 1 number, 2 softphone).
 */
public class T9ListItem {

	private String mContactId;
	private String mDisplayName;
	private String mImageUri;
	private byte[] mImageBytes;
	/**
	 * When setMatchType is never called, the default 0 means a name match.
	 */
	private int mMatchType;
	private String mNumber;
	private int mNumberType;

	private T9ListItem() {
	}

	public static Builder createBuilder() {
		return new Builder();
	}

	public String getContactId() {
		return mContactId;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public String getNumber() {
		return mNumber;
	}

	public int getMatchType() {
		return mMatchType;
	}

	public static class Builder {
		/**
		 * Every setter writes into this one item, so the builder must not be reused for a second
		 * result.
		 */
		private final T9ListItem mItem = new T9ListItem();

		public Builder setContactId(String contactId) {
			mItem.mContactId = contactId;
			return this;
		}

		public Builder setDisplayName(String displayName) {
			mItem.mDisplayName = displayName;
			return this;
		}

		public Builder setImageUri(String imageUri) {
			mItem.mImageUri = imageUri;
			return this;
		}

		public Builder setImageBytes(byte[] imageBytes) {
			mItem.mImageBytes = imageBytes;
			return this;
		}

		public Builder setMatchType(int matchType) {
			mItem.mMatchType = matchType;
			return this;
		}

		public Builder setNumber(String number) {
			mItem.mNumber = number;
			return this;
		}

		public Builder setNumberType(int numberType) {
			mItem.mNumberType = numberType;
			return this;
		}

		public T9ListItem build() {
			// Repeated build() calls return the same item.
			return mItem;
		}
	}
}
