package com.lanvino.common.controller.contacts.buddy.v2;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents;
import com.lanvino.common.uireusable.dataprovider.AbstractFilterableListDataProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The buddy list as the buddy controller's current group and filter select it; a query keeps the
 * buddies one of whose first- or last-name words starts with it (case-insensitive).
 */
public class BuddyDataProvider extends AbstractFilterableListDataProvider<Buddy> {

	@NonNull
	@Override
	protected List<Buddy> provideFullDataSet() {
		IBuddyCtrlEvents buddy = Controllers.get().buddy;
		return new ArrayList<>(buddy.getListOfBuddies(Buddy.EBuddyType.ALL, buddy.getBuddyGroupType(), buddy.getBuddyFilterType()));
	}

	@NonNull
	@Override
	protected List<Buddy> provideFilteredDataSet(@NonNull List<Buddy> originalDataSet, @NonNull String query) {
		String lowerQuery = query.toLowerCase();
		List<Buddy> result = new ArrayList<>();
		for (Buddy buddy : originalDataSet) {
			String names = (buddy.getFirstName() + " " + buddy.getLastName()).toLowerCase();
			for (String part : names.split("\\s+")) {
				if (!part.isEmpty() && part.startsWith(lowerQuery)) {
					result.add(buddy);
					break;
				}
			}
		}
		return result;
	}
}
