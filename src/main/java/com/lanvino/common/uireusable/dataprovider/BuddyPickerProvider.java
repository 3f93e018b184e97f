/*
 * Supplies buddies for a picker, narrowed by availability, buddy type and optionally by a selected
 * buddy's account and chat capabilities. With no criteria it lists all buddies of mBuddyType; with
 * criteria from filterOthersBy it lists XMPP buddies on the same account nickname, excluding those
 * already present, or only the selected buddy when that buddy is SIP or is XMPP without group
 * chat. A text query matches when every whitespace-separated query token is a prefix of some
 * first- or last-name token. None of the setters re-run filtering; a later refilter or filterData
 * applies them.
 */
package com.lanvino.common.uireusable.dataprovider;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.refactoring.BuddyKeyUtils;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Provides a list of all the contacts, with additional filtering capabilities according to their specific traits
 */
public class BuddyPickerProvider extends AbstractFilterableListDataProvider<Buddy> {

    /**
     * REQUESTS is rejected here by the setter and again by both fetch paths.
     */
    private IBuddyCtrlEvents.EBuddyFilterType mAvailability = IBuddyCtrlEvents.EBuddyFilterType.ALL;

    private Buddy.EBuddyType mBuddyType = Buddy.EBuddyType.ALL;
    @Nullable
    private FilteringCriteria mFilteringCriteria;

    /**
     * Ids given by setAlreadyPresentBuddyIds, resolved into mAlreadyPresentBuddies on the first
     * group-chat fetch.
     */
    @Nullable
    private List<String> mAlreadyPresentBuddyIds;
    @Nullable
    private List<Buddy> mAlreadyPresentBuddies;

    @NonNull
    @Override
    protected List<Buddy> provideFullDataSet() {
        boolean hasCriteria = mFilteringCriteria != null;

        // isGroupChatNotCapable is false when there are no criteria, so mFilteringCriteria is
        // dereferenced here only when it is set.
        if(isGroupChatNotCapable()) {
            // is not group chat capable when adding to a 1:1 (non group) chat
            return soleBuddy(mFilteringCriteria.buddyId);
        } else if (hasCriteria) {
            // group chat filtering criteria, XMPP buddies only
            return groupChatBuddies(mAvailability);
        } else {
            return allBuddies(mAvailability);
        }
    }

    @NonNull
    @Override
    protected List<Buddy> provideFilteredDataSet(@NonNull List<Buddy> originalDataSet, @NonNull String query) {
        List<Buddy> matched = new ArrayList<>();

        for(Buddy buddy : originalDataSet) {
            List<String> nameTokens = getNameTokens(buddy);
            List<String> queryTokens = getQueryTokens(query);

            boolean match = true;
            // Tokens match regardless of order: query "sm jo" matches John Smith because "smith"
            // starts with "sm" and "john" starts with "jo", while Joe Smith fails since "joe" does
            // not start with "jo"... it does, so it matches too; John Doe fails because no name
            // token starts with "sm".
            if (!queryTokens.isEmpty()) {
                // if all the query tokens "matches" a name token, then that is a match
                // if a query has multiple tokens, name must match all excluding ordering

                for (String queryToken : queryTokens) {

                    boolean existsInNames = false;
                    for (String nameToken : nameTokens) {
                        // Prefix match only: "oh" does not match "john". Names and query are both
                        // lowercased, so case is ignored.
                        if (nameToken.startsWith(queryToken)) {
                            existsInNames = true;
                            break;
                        }
                    }

                    // did not find any name to query match
                    if (!existsInNames) {
                        match = false;
                        break;
                    }
                }
            }

            if (match) {
                matched.add(buddy);
            }
        }

        return matched;
    }

    // when passing into group chat selection page... but with or without pre-existing participants
    @NonNull
    private List<Buddy> groupChatBuddies(@NonNull IBuddyCtrlEvents.EBuddyFilterType availability) {
        if(availability == IBuddyCtrlEvents.EBuddyFilterType.REQUESTS) {
            throw new IllegalArgumentException("Requests are not supported! They shouldn't even be a part of EBuddyFilterType!");
        }
        debug("Getting group chat buddies");

        // restore the already present Buddy objects
        if(mAlreadyPresentBuddyIds != null && mAlreadyPresentBuddies == null) {
            mAlreadyPresentBuddies = new ArrayList<>();
            for(String key : mAlreadyPresentBuddyIds) {
                Buddy present = Controllers.get().buddy.getBuddyByNewKey(key);
                if(present != null) {
                    mAlreadyPresentBuddies.add(present);
                }
            }
        }

        // Always fetches XMPP buddies, ignoring mBuddyType.
        List<Buddy> buddies = Controllers.get().buddy.getListOfBuddies(Buddy.EBuddyType.XMPP, IBuddyCtrlEvents.EBuddyGroupType.ALL, availability);

        // now filter unsupported buddies
        Iterator<Buddy> iter = buddies.iterator();
        // Removing through the iterator avoids a ConcurrentModificationException while the list is
        // being walked.
        while (iter.hasNext()) {
            Buddy buddy = iter.next();
            if (!isEligibleForGroupChat(buddy)) {
                iter.remove();
            }
        }

        return buddies;
    }

    @NonNull
    private List<Buddy> allBuddies(IBuddyCtrlEvents.EBuddyFilterType availability) {
        if(availability == IBuddyCtrlEvents.EBuddyFilterType.REQUESTS) {
            throw new IllegalArgumentException("Requests are not supported! They shouldn't even be a part of EBuddyFilterType!");
        }
        debug("Retrieving all buddies");

        // Unlike the group-chat path, this one honours mBuddyType.
        return Controllers.get().buddy.getListOfBuddies(mBuddyType, IBuddyCtrlEvents.EBuddyGroupType.ALL, availability);
    }

    @RefilteringNeeded
    public void setAvailabilityQuery(IBuddyCtrlEvents.EBuddyFilterType availability) {
        if(availability == IBuddyCtrlEvents.EBuddyFilterType.REQUESTS) {
            throw new IllegalArgumentException("Requests are not supported! They shouldn't even be a part of EBuddyFilterType!");
        }
        mAvailability = availability;
    }

    public IBuddyCtrlEvents.EBuddyFilterType getAvailabilityQuery() {
        return mAvailability;
    }

    @NonNull
    private List<Buddy> soleBuddy(String sole) {
        debug("Returning sole buddy for: "+sole);

        List<Buddy> buddyList = new ArrayList<>(1);
        // Looks the buddy up with the key from ImpsUtils stored in the criteria, so the result
        // holds zero or one buddy.
        Buddy soleBuddy = Controllers.get().buddy.getBuddy(sole);
        if(soleBuddy != null) {
            buddyList.add(soleBuddy);
        }

        return buddyList;
    }

    private boolean isEligibleForGroupChat(@NonNull Buddy buddy) {
        if(mFilteringCriteria == null) {
            // Debug builds fail fast when criteria are missing; other builds let every buddy
            // through.
            if(ClientConfig.get().isDebugMode()) {
                throw new RuntimeException("Do not call isEligibleForGroupChat() without a valid FilteringCriteria!");
            }
            return true;
        }

        if (TextUtils.isEmpty(buddy.getAccountNickname())) {
            debug(buddy.getImAddress() +" has no account ID");
            return false;
        }

        // Only buddies on the same account nickname as the selected buddy qualify.
        if(!TextUtils.equals(mFilteringCriteria.accountId, buddy.getAccountNickname())) {
            debug(buddy.getImAddress() +" does not match the account specified: "+mFilteringCriteria.accountId);
            return false;
        }

        if(mAlreadyPresentBuddies != null) {
            for(Buddy p : mAlreadyPresentBuddies) {
                // Compared by unique identifier, so a present buddy is excluded even when it is a
                // different object instance.
                if(buddy.getUniqueIdentifier().equals(p.getUniqueIdentifier())) {
                    return false;
                }
            }
        }

        return true;
    }

    @NonNull
    private List<String> getNameTokens(@NonNull Buddy buddy) {
        String[] firstNameTokens = buddy.getFirstName().toLowerCase().split("\\s+");
        String[] lastNameTokens = buddy.getLastName().toLowerCase().split("\\s+");

        List<String> nameTokens = new ArrayList<>();
        nameTokens.addAll(Arrays.asList(firstNameTokens));

        nameTokens.addAll(Arrays.asList(lastNameTokens));

        return nameTokens;
    }

    @NonNull
    private List<String> getQueryTokens(@NonNull String query) {
        String[] needleTokens = query.toLowerCase().split("\\s+");

        return new ArrayList<>(Arrays.asList(needleTokens));
    }

    /**
     * Method meant when we would want to filter the other buddies by a buddy
     * that is being "selected" by the user (for example picked as a participant in the group chat)
     */
    public void filterOthersBy(@Nullable Buddy buddy) {
        // Deselecting goes through stopFiltering, which may fall back to the first already present
        // buddy.
        if (buddy == null) {
            stopFiltering();
            return;
        }

        debug("Filtering all buddies by: "+buddy.getImAddress());
        mFilteringCriteria = new FilteringCriteria(buddy);
    }

    /**
     * Stop any sort of filtering based on the whitelisted buddy
     */
    public void stopFiltering() {
        debug("No longer filtering all buddies");

        mFilteringCriteria = null;

        // While a present list exists, criteria fall back to its first buddy instead of switching
        // off. This list is only filled after a group-chat fetch, so before that filtering really
        // stops.
        if(mAlreadyPresentBuddies != null && !mAlreadyPresentBuddies.isEmpty()) {
            filterOthersBy(mAlreadyPresentBuddies.get(0));
        }
    }

    private void debug(String msg) {
        if(ClientConfig.get().isDebugMode()) {
            Log.d(BuddyPickerProvider.class.getSimpleName() +"-DEBUG", msg);
        }
    }

    public void setAlreadyPresentBuddyIds(@NonNull List<String> alreadyPresentBuddyIds) {
        // The list must be non-empty, since get(0) throws on an empty list. If the first key does
        // not resolve, filterOthersBy(null) runs stopFiltering while the cached list is null, so
        // criteria end up cleared.
        mAlreadyPresentBuddyIds = alreadyPresentBuddyIds;

        // passed list can be new, so we need to grab everything again
        mAlreadyPresentBuddies = null;

        // mutually exclusive behavior for all buddy scope or group chat scope
        // performing as if adding to an existing group chat
        filterOthersBy(Controllers.get().buddy.getBuddyByNewKey(alreadyPresentBuddyIds.get(0)));
    }

    /**
     * If the buddy picker is requested without some filtering criteria
     */
    public void clearAlreadyPresent() {
        // Cleared before stopFiltering so it cannot re-apply criteria from a present buddy.
        mAlreadyPresentBuddyIds = null;
        mAlreadyPresentBuddies = null;

        stopFiltering();
    }

    public boolean isGroupChatNotCapable() {
        boolean hasCriteria = mFilteringCriteria != null;
        // Example: a SIP buddy yields true and only that buddy is listed; an XMPP buddy with group
        // chat yields false and the group-chat list is used.
        boolean isXmppNotGroupCapable = hasCriteria && mFilteringCriteria.mode == Buddy.EBuddyType.XMPP && !mFilteringCriteria.isGroupChatCapable;
        boolean isSip = hasCriteria && mFilteringCriteria.mode == Buddy.EBuddyType.SIP;
        return isSip || isXmppNotGroupCapable;
    }

    public void setBuddyType(Buddy.EBuddyType buddyType) {
        mBuddyType = buddyType;
    }

    /**
     * Immutable object that is used as filtering criteria
     */
    private class FilteringCriteria {
        private final Buddy.EBuddyType mode;
        private final String accountId;
        private final boolean isGroupChatCapable;
        private final String buddyId;

        /**
         * Values are captured once; later changes to the buddy or its capability apply only after
         * filterOthersBy builds new criteria.
         */
        FilteringCriteria(@NonNull Buddy buddy) {
            this.mode = buddy.getBuddyType();
            this.accountId = buddy.getAccountNickname();
            this.isGroupChatCapable = Controllers.get().im.getChatApi().isGroupChatCapable(BuddyKeyUtils.getNewBuddyKey(buddy));
            this.buddyId = ImpsUtils.getBuddyKey(buddy);
        }

    }
}
