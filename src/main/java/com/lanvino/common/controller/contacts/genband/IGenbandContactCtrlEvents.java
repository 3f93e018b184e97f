package com.lanvino.common.controller.contacts.genband;

import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;

import java.util.List;

/** Genband friends (presence-subscribed) and the Genband directory. */
public interface IGenbandContactCtrlEvents {

	List<GenbandFriendDataObject> getFriendsList();

	List<GenbandFriendDataObject> getFriendsOnlineList();

	ISimpleDataProvider<GenbandFriendDataObject> getDirectoryDataProvider();

	/** True after the friend list was unsubscribed while the app was in the background. */
	boolean getAllFriendsUnsubscribedInBackground();

	void subscribeFriendList();

	void unsubscribeFriendList(boolean userInitiated);

	/**
	 * The friend or directory entry whose address, or the user part of it, is the given nickname (the external
	 * id a Genband call-log entry keeps); null when none. The account nickname names the Genband account.
	 */
	GenbandFriendDataObject getContactByNickname(String nickname, String accountNickname);
}
