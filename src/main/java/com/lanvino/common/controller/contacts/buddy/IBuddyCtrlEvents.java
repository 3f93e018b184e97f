/*
 * Declares the buddy controller's contract: lookups by key, uri or phone number, list queries by
 * buddy type, team grouping and presence, and buddy creation, renaming and removal. It also covers
 * replies to subscription requests. Two enums carry the list criteria as predicates, alongside
 * Buddy.EBuddyType. The controller holds the current filter and group choice through its getters
 * and setters.
 */
package com.lanvino.common.controller.contacts.buddy;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uireusable.dataprovider.IDataProvider;
import com.lanvino.common.uireusable.datatypes.IPersonListItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public interface IBuddyCtrlEvents extends IDataProvider<Buddy>
{

	public enum EBuddyFilterType {
		ALL {
			@Override public boolean applyFilter(Buddy buddy) {
				return true;
			}
		}, 
		ONLINE {
			@Override public boolean applyFilter(Buddy buddy) {
				// ONLINE requires a presence that is not offline, so a buddy with no presence
				// counts as offline.
				return buddy != null && buddy.getPresence() != null && !buddy.getPresence().isStatusOffline();
			}
		},
		/**
		 * REQUESTS rejects every buddy, so applying it to a buddy list yields an empty list.
		 */
		REQUESTS {
			@Override public boolean applyFilter(Buddy buddy) {
				return false;
			}
		};
		
		public abstract boolean applyFilter(Buddy buddy);
	};

	public enum EBuddyGroupType {
		ALL {
			@Override public boolean applyFilter(Buddy buddy) {
				return true;
			} 
		},
		TEAM {
			@Override public boolean applyFilter(Buddy buddy) {
				// Team membership is looked up in the global BriaGraph teams component on every
				// call, and a null buddy belongs to neither TEAM nor NON_TEAM.
				return buddy != null && BriaGraph.INSTANCE.getTeams().isBuddyFromTeam(buddy);
			}
		},
		NON_TEAM {
			@Override public boolean applyFilter(Buddy buddy) {
				return buddy != null && !BriaGraph.INSTANCE.getTeams().isBuddyFromTeam(buddy);
			}
		};

		public abstract boolean applyFilter(Buddy buddy);
	}

	/**
	 * Tries to find Buddy by using (uri and accountName) and adds it to XMPP in case
	 * such buddy was not yet added to XMPP 
	 */
	boolean addXmppBuddy(String uri, String firstName, String accountName);

	/**
	 * Edits Buddy Person Contact Name
	 */
	void editBuddyName(String buddyKey, String newFirstName, String newLastName);


	boolean acknowledgeSubscriptionRequest(BuddyRequest buddyRequest, IBuddyRequest.EXmppResponseType responseType);

	/**
	 * Only this overload is marked nullable, and it identifies the buddy by type, uri and an
	 * optional account nickname.
	 */
	@Nullable 
	Buddy getBuddy(@NonNull Buddy.EBuddyType type, @NonNull String uri, @Nullable String accountNickname);
	Buddy getBuddy(String buddyKey);
	Buddy getBuddy(String uri, String accountNickname);
	Buddy getBuddyByNewKey(String newBuddyKey);
	Buddy getSelfInfo(Account accountNickname);

	ArrayList<Buddy> getListOfAllBuddies();

	ArrayList<XmppBuddy> getXmppBuddiesByPhoneNumber(String phoneNumber);

	XmppBuddy getXmppBuddyByPhoneNumber(String phoneNumber);

	EBuddyFilterType getBuddyFilterType();

	void setBuddyFilterType(EBuddyFilterType filterType);
	EBuddyGroupType getBuddyGroupType();
	void setBuddyGroupType(EBuddyGroupType groupType);

	/**
	 * Takes the three criteria explicitly rather than the stored filter and group choices, and the
	 * V2 variant takes the same criteria but returns person list items.
	 */
	List<Buddy> getListOfBuddies(@NonNull Buddy.EBuddyType type, @NonNull EBuddyGroupType groupType, @NonNull EBuddyFilterType filterType);
	List<IPersonListItem> getListOfBuddiesV2(@NonNull Buddy.EBuddyType type, @NonNull EBuddyGroupType groupType, @NonNull EBuddyFilterType filterType);

	ArrayList<Buddy> getListOfBuddies(Buddy.EBuddyType imType);

	boolean addNewBuddyWithName(String buddyPrintableName, String firstName, @NonNull String accountNickname, String lastName, String contactId, String buddyEmail, EAccountType accountType);

	void removeBuddy(String firstName, String accountNickname, boolean isEmail);

	Collection<Buddy> getAllBuddies();

	@Nullable
	Account getFirstImAccount();

	Account getAccountFromImUri(String impp);

    int getNumberOfContactsWithPresence();

}
