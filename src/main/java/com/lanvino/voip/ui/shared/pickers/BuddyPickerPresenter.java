/*
 * Supplies a BuddyPickerProvider as the generic picker's data source and narrows it by the
 * settings the screen passes on. While subscribed, every buddy list update re-runs the current
 * filter, so the rows follow the buddy controller. Once the user confirms, the chosen buddies are
 * reduced in the background to a list of distinct keys, which is the processed result.
 */
package com.lanvino.voip.ui.shared.pickers;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlObserver;
import com.lanvino.common.uireusable.dataprovider.BuddyPickerProvider;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.voip.ui.shared.pickers.generic.AbstractAdvancedPickerPresenter;

import java.util.ArrayList;
import java.util.List;

/**
 * Buddy picker: all buddies (of one type when asked), or, when a conversation's participants are
 * given, the buddies that can join them. The result lists the chosen buddies' keys.
 */
public class BuddyPickerPresenter extends AbstractAdvancedPickerPresenter<Buddy> {

    /**
     * One instance, so the same observer that was attached is the one detached.
     */
    private final BuddyObserver mBuddyObserver = new BuddyObserver();

    @MainThread
    @Override
    public void onSubscribe() {
        super.onSubscribe();
        // Buddy list changes reach the picker only while it is subscribed.
        mObservables.buddy.attachObserver(mBuddyObserver);
    }

    @MainThread
    @Override
    public void onUnsubscribe() {
        super.onUnsubscribe();
        mObservables.buddy.detachObserver(mBuddyObserver);
    }

    @Override
    protected IFilterableDataProvider<Buddy> createDataProvider() {
        return new BuddyPickerProvider();
    }

    /** Participants already in the conversation: only buddies that can join them are offered. */
    void setAlreadyPresent(@NonNull List<String> buddyKeys) {
        ((BuddyPickerProvider) getDataProvider()).setAlreadyPresentBuddyIds(buddyKeys);
    }

    /**
     * Restricts the provider to one kind of buddy.
     */
    void setBuddyType(@NonNull Buddy.EBuddyType type) {
        ((BuddyPickerProvider) getDataProvider()).setBuddyType(type);
    }

    @Override
    protected Object processDataInBackground(@NonNull List<Buddy> items) {
        // Keys keep first-seen order and repeat only once: buddies with keys [a, b, a] give [a,
        // b].
        ArrayList<String> keys = new ArrayList<>();
        for (Buddy buddy : items) {
            if (!keys.contains(buddy.getUniqueIdentifier())) {
                keys.add(buddy.getUniqueIdentifier());
            }
        }
        return keys;
    }

    private class BuddyObserver implements IBuddyCtrlObserver {
        @Override
        public void onBuddyListUpdated() {
            // Re-runs the current filter over the updated buddy list.
            refilter();
        }

        /**
         * Only list updates change the rows here; presence, filter and subscription events are
         * ignored.
         */
        @Override
        public void onBuddyPresenceChanged(Buddy buddy) {
        }

        @Override
        public void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType filterType) {
        }

        @Override
        public void onSubscriptionRequest() {
        }
    }
}
