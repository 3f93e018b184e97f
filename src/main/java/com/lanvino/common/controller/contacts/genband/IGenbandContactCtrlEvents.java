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
}
