/*
 * Supplies the friend list for a picker, fetched from the contact controller and then narrowed by
 * a text query. The full data set depends on the availability filter: all friends for ALL, the
 * online list otherwise. Filtering keeps a friend when every whitespace-separated query word,
 * lowercased, is a prefix of some word of that friend's first or last name.
 */
package com.lanvino.common.uireusable.dataprovider;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contacts.genband.GenbandFriendDataObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FriendPickerProvider extends AbstractFilterableListDataProvider<GenbandFriendDataObject> {

    /**
     * Starts at ALL; changed only through setAvailabilityQuery.
     */
    private IBuddyCtrlEvents.EBuddyFilterType mAvailability = IBuddyCtrlEvents.EBuddyFilterType.ALL;

    @NonNull
    @Override
    protected List<GenbandFriendDataObject> provideFullDataSet() {
        // Any value other than ALL, null included, selects the online list.
        if (mAvailability == IBuddyCtrlEvents.EBuddyFilterType.ALL) {
            return showAllFriends();
        } else {
            return showOnlineFriends();
        }
    }

    @NonNull
    @Override
    protected List<GenbandFriendDataObject> provideFilteredDataSet(@NonNull List<GenbandFriendDataObject> originalData, @NonNull String query) {
        // Example: "jo sm" keeps "John Smith", since "jo" prefixes "john" and "sm" prefixes
        // "smith"; "jo x" drops it.
        List<GenbandFriendDataObject> filteredList = new ArrayList<>();

        for (GenbandFriendDataObject o : originalData) {
            List<String> tokens = getNameTokens(o);

            boolean match = true;

            // An empty query, or one with leading whitespace, yields an empty token, which every
            // name token starts with.
            for (String s : getQueryTokens(query)) {

                boolean tokenFound = false;
                for (String token : tokens) {
                    if (token.startsWith(s)) {
                        tokenFound = true;
                        break;
                    }
                }

                if (!tokenFound) {
                    match = false;
                    break;
                }
            }

            if (match) {
                filteredList.add(o);
            }
        }

        return filteredList;
    }

    @NonNull
    private List<String> getNameTokens(@NonNull GenbandFriendDataObject object) {
        String[] firstNameArray = object.getFirstName().toLowerCase().split("\\s+");
        String[] lastNameArray = object.getLastName().toLowerCase().split("\\s+");

        List<String> tokens = new ArrayList<>();
        tokens.addAll(Arrays.asList(firstNameArray));
        tokens.addAll(Arrays.asList(lastNameArray));

        return tokens;
    }

    @NonNull
    private List<String> getQueryTokens(@NonNull String query) {
        String[] tokens = query.toLowerCase().split("\\s+");
        return new ArrayList<>(Arrays.asList(tokens));
    }

    /**
     * Internally will set the availability filter to a chosen setting.
     *
     * @param availability Available friends setting.
     * @throws IllegalArgumentException In case REQUESTS status is passed.
     */
    @IFilterableDataProvider.RefilteringNeeded
    public void setAvailabilityQuery(IBuddyCtrlEvents.EBuddyFilterType availability) {
        // REQUESTS is rejected; any other value is stored and read by the next provideFullDataSet
        // call.
        if (availability == IBuddyCtrlEvents.EBuddyFilterType.REQUESTS) {
            throw new IllegalArgumentException("Requests are not supported! They shouldn't even be a part of EBuddyFilterType!");
        }
        this.mAvailability = availability;
    }

    /**
     * Returns all friends
     */
    private List<GenbandFriendDataObject> showAllFriends() {
        return Controllers.get().genbandContact.getFriendsList();
    }

    /**
     * Returns only online friends
     */
    private List<GenbandFriendDataObject> showOnlineFriends() {
        return Controllers.get().genbandContact.getFriendsOnlineList();
    }
}
