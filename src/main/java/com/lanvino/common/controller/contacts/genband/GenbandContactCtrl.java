/*
 * Keeps Genband friends and directory entries in two in-memory lists, plus a flag that records
 * whether the friends' presence subscription was dropped. Friend-list reads and the nickname
 * lookup hold the controller's lock and return copies or single entries, while the directory
 * provider reads its list directly. subscribeFriendList and unsubscribeFriendList only flip the
 * flag that getAllFriendsUnsubscribedInBackground reports.
 */
package com.lanvino.common.controller.contacts.genband;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps the Genband friend list and directory and whether the friends' presence is subscribed
 * (dropped in the background, taken up again in the foreground).
 */
public class GenbandContactCtrl extends RCtrlBase<IGenbandContactCtrlObserver, IGenbandContactCtrlEvents>
		implements IGenbandContactCtrlEvents {

	private final List<GenbandFriendDataObject> mFriends = new ArrayList<>();
	private final List<GenbandFriendDataObject> mDirectory = new ArrayList<>();
	private boolean mUnsubscribedInBackground;

	public GenbandContactCtrl(@NonNull Context context) {
		super(context);
	}

	@Override
	public synchronized List<GenbandFriendDataObject> getFriendsList() {
		// Returns a copy, so a caller can iterate it while the controller's list changes.
		return new ArrayList<>(mFriends);
	}

	@Override
	public synchronized List<GenbandFriendDataObject> getFriendsOnlineList() {
		// Builds a new list on each call, keeping the friends' order and holding only entries
		// whose online flag is set.
		List<GenbandFriendDataObject> online = new ArrayList<>();
		for (GenbandFriendDataObject friend : mFriends) {
			if (friend.isOnline()) {
				online.add(friend);
			}
		}
		return online;
	}

	@Override
	public ISimpleDataProvider<GenbandFriendDataObject> getDirectoryDataProvider() {
		// Each call reads mDirectory at that moment, so the count and items follow the current
		// contents; clean has nothing to release.
		return new ISimpleDataProvider<GenbandFriendDataObject>() {
			@Override
			public int getItemsCount() {
				return mDirectory.size();
			}

			@Override
			public GenbandFriendDataObject getItemAt(int position) {
				return mDirectory.get(position);
			}

			@Override
			public void clean() {
			}
		};
	}

	@Override
	public boolean getAllFriendsUnsubscribedInBackground() {
		return mUnsubscribedInBackground;
	}

	@Override
	public void subscribeFriendList() {
		mUnsubscribedInBackground = false;
	}

	@Override
	public void unsubscribeFriendList(boolean userInitiated) {
		mUnsubscribedInBackground = true;
	}

	@Override
	public IGenbandContactCtrlEvents getEvents() {
		return this;
	}

	@Override
	public synchronized GenbandFriendDataObject getContactByNickname(String nickname, String accountNickname) {
		if (nickname == null || nickname.isEmpty()) {
			return null;
		}
		// Friends are searched before the directory, so when both match, the friend is returned.
		for (List<GenbandFriendDataObject> list : Arrays.asList(mFriends, mDirectory)) {
			for (GenbandFriendDataObject entry : list) {
				String address = entry.getAddress();
				int at = address.indexOf('@');
				// Compares case-insensitively with the whole address or with its part before '@':
				// nickname "bob" matches "Bob" and "BOB@domain". at > 0 skips addresses with no
				// '@' or with '@' first.
				if (nickname.equalsIgnoreCase(address) || (at > 0 && nickname.equalsIgnoreCase(address.substring(0, at)))) {
					return entry;
				}
			}
		}
		return null;
	}
}
