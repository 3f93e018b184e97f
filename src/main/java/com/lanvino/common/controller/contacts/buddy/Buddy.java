/*
 * Abstract base for a presence contact on a SIP or XMPP account, holding its names, address,
 * presence, avatar and subscription code, while subclasses supply getBuddyType. One object serves
 * the list, chip and key interfaces. Sorting and index letters read the contact sort order from
 * the global settings on each call, and the account part of the key is resolved through the
 * accounts controller. toBundle packs the extras that open the buddy's details. Presence acts as a
 * gate: the avatar, presence icon and note are returned only once a presence object has been set.
 */
package com.lanvino.common.controller.contacts.buddy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.contacts.ContactsSortBy;
import com.lanvino.common.controller.im.refactoring.BuddyKeyUtils;
import com.lanvino.common.controller.presence.BuddyPresence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.uireusable.datatypes.IBuddyListItem;
import com.lanvino.common.uireusable.datatypes.IBundable;
import com.lanvino.common.uireusable.datatypes.IPersonListItem;
import com.lanvino.common.uireusable.datatypes.IdentifiableChipEntry;

public abstract class Buddy implements Comparable<Buddy>, IBuddyListItem, IdentifiableChipEntry, IBundable, IPersonListItem, BuddyKeyUtils.IKeyedBuddy {

	private String mAddress = "";

	private String mDisplayName = "";

	private String mFirstName = "";
	private String mLastName = "";

	private BuddyPresence mPresence;

	private int mSubscription;
	private Bitmap mImage;
	private String mAccountNickname = "";

	/**
	 * Filters a buddy by its concrete type: SIP and XMPP reject null, while ALL accepts anything,
	 * including null.
	 */
	public enum EBuddyType {
			SIP {
				@Override public boolean applyFilter(Buddy buddy) {
					return buddy != null && buddy.getBuddyType() == EBuddyType.SIP;
				}
			},
			XMPP {
				@Override public boolean applyFilter(Buddy buddy) {
					return buddy != null && buddy.getBuddyType() == EBuddyType.XMPP;
				}
			},
			ALL {
				@Override public boolean applyFilter(Buddy buddy) {
					return true;
				}
			};

			public abstract boolean applyFilter(Buddy buddy);
	}

	public final void setImAddress(String imAdress) {
		mAddress = imAdress;
	}

	public final String getImAddress() {
		return mAddress;
	}

	public void setDisplayName(String displayName) {
		this.mDisplayName = displayName;
	}

	@Override
	public String getDisplayName() {
		return mDisplayName;
	}

	final void setFirstName(String firstName) {
		// Null becomes an empty string, and the fields start as empty strings, so first and last
		// names are never null and sorting and search can call methods on them.
		this.mFirstName = (firstName != null) ? firstName : "";
	}

	@Override
	public String getFirstName() {
		return mFirstName;
	}

	final void setLastName(String lastName) {
		this.mLastName = (lastName != null) ? lastName : "";
	}

	@Override
	public String getLastName() {
		return mLastName;
	}

	public final void setAccountNickname(String accNickname) {
		mAccountNickname = accNickname;
	}

	@Override
	public final String getAccountNickname() {
		return mAccountNickname;
	}

	@Override
	public EAccountType getKeyAccountType() {
		// Any type other than XMPP maps to the SIP account type.
		return getBuddyType() == EBuddyType.XMPP ? EAccountType.Xmpp : EAccountType.Sip;
	}

	/** Own account's user@domain (the nickname when the account is gone), the account part of the buddy's key. */
	@Override
	public String getKeyAccountUserAtDomain() {
		Account account = Controllers.get().accounts.getAccount(mAccountNickname);
		return account != null ? ImpsUtils.getUserAtDomainForAccount(account) : mAccountNickname;
	}

	public void setPresence(BuddyPresence presence) {
		this.mPresence = presence;
	}

	@Override
	public final BuddyPresence getPresence() {
		return mPresence;
	}

	@Override
	public int compareTo(@NonNull Buddy another) {
		return getName4Compare(this).compareToIgnoreCase(getName4Compare(another));
	}

	private String getName4Compare(Buddy buddy) {

		String displayName = "";

		// The sort order is read from settings on every comparison, so a sorted list reflects the
		// setting in force when it was sorted.
		ContactsSortBy sortBy = ContactsSortBy.Companion.fromRawIntValue(Controllers.get().settings.getInt(ESetting.ContactSortOrder));
		if (sortBy == ContactsSortBy.FirstName) {
			String firstName = buddy.getFirstName();
			// Example: first name Ann and last name Lee give "Ann Lee", and with no first name the
			// result is just "Lee".
			displayName = TextUtils.isEmpty(firstName) ? buddy.getLastName() : firstName + " " + buddy.getLastName();
		} else { // default
			String lastName = buddy.getLastName();
			// The last-name-first form joins with a comma, e.g. "Lee,Ann", and uses only the first
			// name when the last is empty. When both names are empty the display name decides, and
			// the comparison ignores case.
			displayName = TextUtils.isEmpty(lastName) ? buddy.getFirstName() : lastName + "," + buddy.getFirstName();
		}

		return TextUtils.isEmpty(displayName) ? buddy.getDisplayName() : displayName;
	}

	@Override
	public Drawable getPresenceIcon(@NonNull Context context) {
		return getPresence() != null && getPresence().getStatus() != null ? getPresence().getStatus().getIcon(context) : null;
	}

	@Override
	public Bitmap getAvatarIcon() {
		return getPresence() != null ? getImage() : null;
	}

	@Override
	public String getNote(@NonNull Context context) {
		return getPresence() != null ? getPresence().getPresenceNote(context) : "";
	}

	public abstract EBuddyType getBuddyType();

	@Override
	public char getIndexLetter() {
		char startLetter = ' ';

		ContactsSortBy sortBy = ContactsSortBy.Companion.fromRawIntValue(Controllers.get().settings.getInt(ESetting.ContactSortOrder));
		// Only the LastName order indexes by last name, and every other order uses the first name.
		if (sortBy == ContactsSortBy.LastName)
			startLetter = TextUtils.isEmpty(getLastName()) ? startLetter : getLastName().charAt(0);
		else // default
			startLetter = TextUtils.isEmpty(getFirstName()) ? startLetter : getFirstName().charAt(0);

		// Letters are upper-cased, so "ann" indexes under 'A'. Digits or symbols stay as they are,
		// and a blank name yields a space.
		startLetter = Character.isLetter(startLetter) ? Character.toUpperCase(startLetter) : startLetter;

		return startLetter;
	}

	@Nullable
	@Override
	public Uri getAvatarUri() {
		return null;
	}

	@Override
	@Nullable
	public Bitmap getPreloadedBitmap() {
		return getAvatarIcon();
	}

	@Override
	public Buddy getBuddy() {
		return this;
	}

	@NonNull
	@Override
	public String getUniqueIdentifier() {
		// Chip identity comes from BuddyKeyUtils, which receives this buddy through its
		// IKeyedBuddy key accessors.
		return BuddyKeyUtils.getNewBuddyKey(this);
	}

	public Bitmap getImage() {
		return mImage;
	}

	public void setImage(Bitmap image) {
		mImage = image;
	}

	public boolean isSubscribed() {
		// True only for subscription codes 8, 4 and 5, so any other value, including the default
		// 0, counts as not subscribed.
		return mSubscription == 8
				|| mSubscription == 4
				|| mSubscription == 5
		;
	}

	public void setSubscription(int subscription) {
		mSubscription = subscription;
	}

	public int getSubscription() {
		return mSubscription;
	}

	/** The same extras the conversation list hands to a buddy's details: type, sub type and the buddy's key or contact. */
	@Override
	public Bundle toBundle() {
		Bundle data = new Bundle();
		data.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES);
		// Any subclass other than SipBuddy is packed as an XMPP buddy, identified by its key
		// instead of a contact id.
		if (this instanceof SipBuddy) {
			data.putString("CONTACT_SUB_TYPE", "SIPBuddy");
			data.putString("CONTACT_ID", ((SipBuddy) this).getContactId());
		} else {
			data.putString("CONTACT_SUB_TYPE", "XMPPBuddy");
			data.putString("KEY_BUDDY_ID", ImpsUtils.getBuddyKey(this));
		}
		return data;
	}
}
