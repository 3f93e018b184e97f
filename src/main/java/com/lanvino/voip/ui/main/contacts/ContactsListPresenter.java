/*
 * Keeps the state of a filtered contacts list: which filter is active, which filters and
 * sub-filter spinners are offered, a search query per filter, and the row tapped last. Each filter
 * maps to a data provider. The screen reads the active provider, while this class attaches one
 * shared listener to it and, for buddies, observes the buddy and presence controllers, turning
 * their callbacks into Events for the screen. Switching the filter detaches everything, reattaches
 * for the new filter only while subscribed, and fires FILTER_TYPE_CHANGED. The visibility and
 * query maps are filled in the constructor through overridable init methods.
 */
package com.lanvino.voip.ui.main.contacts;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents.EBuddyFilterType;
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents.EBuddyGroupType;
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.presence.OwnPresence;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uireusable.dataprovider.ContactDataProvider;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.IBuddyListItem;
import com.lanvino.common.uireusable.datatypes.IdentifiableDataItem;
import com.lanvino.common.util.GlobalConstants.EContactsFilterType;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;

import java.util.EnumMap;
import java.util.Map;

/**
 * The contacts list: a tab per filter (device contacts, buddies, favorites; subclasses add more), a sub-filter
 * spinner for buddies (all / online / requests), search per filter and the details of the tapped item.
 */
public class ContactsListPresenter extends AbstractPresenter implements IBuddyCtrlObserver, IPresenceCtrlObserver {

    private static final String TAG = "ContactsListPresenter";

    /**
     * In this class getFilterForTab maps only the first three tabs to filters. DIRECTORY_TAB and
     * TEAM_TAB resolve to UNKNOWN here.
     */
    public enum ETabs {
        CONTACTS_TAB,
        BUDDIES_TAB,
        FAVORITES_TAB,
        DIRECTORY_TAB,
        TEAM_TAB
    }

    /**
     * Event types fired to the subscribed screen. getType returns the constant itself, so the
     * screen can switch on it directly.
     */
    public enum Events implements IPresenterEventTypeEnum {
        FILTER_TYPE_CHANGED,
        SUBFILTER_TYPE_CHANGED,
        FILTER_VISIBILITY_CHANGED,
        LIST_LOADING,
        LIST_LOADED,
        PRESENCE_CHANGED,
        REQUESTS_CHANGED,
        SHOW_CONTACT_DETAILS_SCREEN,
        SHOW_BUDDY_DETAILS_SCREEN;

        @Override
        public IPresenterEventTypeEnum getType() {
            return this;
        }
    }

    /**
     * A filter missing from these maps reads as hidden (see the null checks below) and as having a
     * null query.
     */
    protected final Map<EContactsFilterType, Boolean> mFilterVisibilityMap = new EnumMap<>(EContactsFilterType.class);
    protected final Map<EContactsFilterType, Boolean> mSpinnerVisibilityMap = new EnumMap<>(EContactsFilterType.class);
    protected final Map<EContactsFilterType, String> mSearchQueryMap = new EnumMap<>(EContactsFilterType.class);
    /**
     * One listener object is attached to whichever provider is active, so list events from every
     * filter take the same path.
     */
    protected final IFilterableDataProvider.DataProviderListener mDataProviderListener = new ListListener();

    /** The filter under which the active item was picked. */
    protected EContactsFilterType mActiveItemFilterType = EContactsFilterType.UNKNOWN;
    /**
     * -1 means no row has been tapped yet; getActiveItem returns null for it.
     */
    private int mActiveItemPosition = -1;
    /**
     * Starts on CONTACTS, which the base visibility map marks as visible.
     */
    private EContactsFilterType mActiveFilterType = EContactsFilterType.CONTACTS;
    @Nullable
    private ContactDataProvider mContactDataProvider;

    /**
     * The init methods are overridable and run from the constructor, so an override runs before
     * the subclass's own field initialisers.
     */
    public ContactsListPresenter() {
        initFilterVisibilityMap();
        initSpinnerVisibilityMap();
        initSearchQueryMap();
    }

    @Override
    protected void onSubscribe() {
        super.onSubscribe();
        // Visibility is settled first, so that a hidden active filter has already fallen back to
        // CONTACTS before subscriptions pick a provider.
        updateFilterVisibilities();
        setupSubscriptions();
    }

    @Override
    protected void onUnsubscribe() {
        super.onUnsubscribe();
        // Stops provider and observer callbacks while no screen is subscribed.
        detachAll();
    }

    @Override
    @MainThread
    public void onDestroy() {
        super.onDestroy();
        // Only the contact provider belongs to this presenter: it is created lazily in
        // getDataProvider and cleaned and dropped only here. The buddy and favorites providers
        // come from the controllers and are only detached.
        detachAll();
        if (mContactDataProvider != null) {
            mContactDataProvider.clean();
            mContactDataProvider = null;
        }
    }

    // region filters and tabs

    protected void initFilterVisibilityMap() {
        mFilterVisibilityMap.put(EContactsFilterType.CONTACTS, true);
        mFilterVisibilityMap.put(EContactsFilterType.BUDDIES, true);
        mFilterVisibilityMap.put(EContactsFilterType.FAVORITES, true);
    }

    protected void initSpinnerVisibilityMap() {
        mSpinnerVisibilityMap.put(EContactsFilterType.CONTACTS, false);
        mSpinnerVisibilityMap.put(EContactsFilterType.BUDDIES, true);
        mSpinnerVisibilityMap.put(EContactsFilterType.FAVORITES, false);
    }

    protected void initSearchQueryMap() {
        mSearchQueryMap.put(EContactsFilterType.CONTACTS, "");
        mSearchQueryMap.put(EContactsFilterType.BUDDIES, "");
        mSearchQueryMap.put(EContactsFilterType.FAVORITES, "");
    }

    /**
     * Re-evaluates which filters are offered; true when any visibility changed. The base filters are always
     * offered; subclasses hide or show theirs. An active filter that became hidden falls back to CONTACTS.
     */
    public boolean updateFilterVisibilities() {
        // Example: a subclass hides the active filter, so the list switches to CONTACTS (firing
        // FILTER_TYPE_CHANGED) and the method returns true. This base version reports true only
        // when such a fallback happens.
        if (!isFilterVisible(mActiveFilterType)) {
            setActiveFilterType(EContactsFilterType.CONTACTS);
            return true;
        }
        return false;
    }

    public boolean isFilterVisible(EContactsFilterType filter) {
        Boolean visible = mFilterVisibilityMap.get(filter);
        // A missing entry counts as hidden, so UNKNOWN, which is never put in the maps here, is
        // never visible here.
        return visible != null && visible;
    }

    public boolean isSpinnerVisible() {
        Boolean visible = mSpinnerVisibilityMap.get(mActiveFilterType);
        return visible != null && visible;
    }

    public EContactsFilterType getActiveFilterType() {
        return mActiveFilterType;
    }

    /** Switches the list to another filter: subscriptions move to its provider, its search query is restored. */
    public void setActiveFilterType(EContactsFilterType filter) {
        // Reselecting the current filter does nothing: no event fires and the subscriptions stay
        // as they are.
        if (filter == mActiveFilterType) {
            return;
        }
        // detachAll clears every provider and observer regardless of the old filter.
        // setupSubscriptions must run after the new value is stored so that it picks the new
        // provider.
        detachAll();
        mActiveFilterType = filter;
        updateActiveFilterType();
        // When no screen is subscribed, onSubscribe attaches later.
        if (isSubscribed()) {
            setupSubscriptions();
        }
        firePresenterEvent(Events.FILTER_TYPE_CHANGED);
    }

    public void setActiveTab(ETabs tab) {
        setActiveFilterType(getFilterForTab(tab));
    }

    /** Applies the active filter to the controllers it reads: buddies outside the team when a TEAM tab is offered. */
    public void updateActiveFilterType() {
        if (mActiveFilterType == EContactsFilterType.BUDDIES) {
            // While TEAM is a visible filter, the buddy list is limited to the NON_TEAM group;
            // otherwise every group is shown.
            mControllers.buddy.setBuddyGroupType(isFilterVisible(EContactsFilterType.TEAM) ? EBuddyGroupType.NON_TEAM : EBuddyGroupType.ALL);
        }
    }

    public String getTabName(ETabs tab) {
        switch (tab) {
            case CONTACTS_TAB:
                return getString(R.string.tSwitchToContacts);
            case BUDDIES_TAB:
                return getString(R.string.tSwitchToBuddies);
            case FAVORITES_TAB:
                return getString(R.string.tFavorites);
            case DIRECTORY_TAB:
                return getString(R.string.tSwitchToDirectory);
            default:
                // Tabs without a string here, TEAM_TAB in this class, are labelled with their enum
                // name.
                return tab.name();
        }
    }

    /**
     * Unmapped tabs give UNKNOWN, which isFilterVisible reports as hidden, so the screen leaves
     * them out.
     */
    public EContactsFilterType getFilterForTab(ETabs tab) {
        switch (tab) {
            case CONTACTS_TAB:
                return EContactsFilterType.CONTACTS;
            case BUDDIES_TAB:
                return EContactsFilterType.BUDDIES;
            case FAVORITES_TAB:
                return EContactsFilterType.FAVORITES;
            default:
                return EContactsFilterType.UNKNOWN;
        }
    }

    /**
     * Used to pick the selected tab. Any filter not listed, including CONTACTS and UNKNOWN, falls
     * to CONTACTS_TAB.
     */
    public ETabs getTabForFilter(EContactsFilterType filter) {
        switch (filter) {
            case BUDDIES:
                return ETabs.BUDDIES_TAB;
            case FAVORITES:
                return ETabs.FAVORITES_TAB;
            case BROADWORKS:
                return ETabs.DIRECTORY_TAB;
            default:
                return ETabs.CONTACTS_TAB;
        }
    }

    public boolean isBuddyFilter() {
        return mActiveFilterType == EContactsFilterType.BUDDIES;
    }

    /** Spinner position of the buddy sub-filter: 0 all, 1 online, 2 requests; -1 outside the buddy filter. */
    public int getSubFilterType() {
        if (mActiveFilterType != EContactsFilterType.BUDDIES) {
            return -1;
        }
        // These positions follow the spinner order the screen builds: All, Online, then Requests
        // where offered.
        switch (mControllers.buddy.getBuddyFilterType()) {
            case ALL:
                return 0;
            case ONLINE:
                return 1;
            case REQUESTS:
                return 2;
            default:
                return -1;
        }
    }

    public void setSubFilterType(int position) {
        if (mActiveFilterType != EContactsFilterType.BUDDIES) {
            return;
        }
        EBuddyFilterType filterType;
        switch (position) {
            case 0:
                filterType = EBuddyFilterType.ALL;
                break;
            case 1:
                filterType = EBuddyFilterType.ONLINE;
                break;
            case 2:
                // Position 2 is accepted only while requests are offered; otherwise the call
                // returns with no change, as unknown positions also do.
                if (!isRequestAvailable()) {
                    return;
                }
                filterType = EBuddyFilterType.REQUESTS;
                break;
            default:
                return;
        }
        // Choosing the sub-filter that is already set fires nothing; only a real change updates
        // the controller and fires SUBFILTER_TYPE_CHANGED.
        if (mControllers.buddy.getBuddyFilterType() != filterType) {
            mControllers.buddy.setBuddyFilterType(filterType);
            firePresenterEvent(Events.SUBFILTER_TYPE_CHANGED);
        }
    }

    /** Buddy requests are offered on the buddy filter when IM presence is available. */
    public boolean isRequestAvailable() {
        return mActiveFilterType == EContactsFilterType.BUDDIES && ImpsUtils.isImpsEnabled();
    }

    // endregion

    // region data

    @Nullable
    public ISimpleDataProvider getDataProvider() {
        return getDataProvider(mActiveFilterType);
    }

    @Nullable
    private ISimpleDataProvider getDataProvider(EContactsFilterType filter) {
        // CONTACTS gets a provider owned by this presenter, created and initialized on the first
        // request. BUDDIES and FAVORITES come from the controllers. Any other filter yields null,
        // which callers must handle.
        switch (filter) {
            case CONTACTS:
                if (mContactDataProvider == null) {
                    mContactDataProvider = new ContactDataProvider(getContext());
                    mContactDataProvider.initialize();
                }
                return mContactDataProvider;
            case BUDDIES:
                return mControllers.buddy.getDataProvider();
            case FAVORITES:
                return mControllers.contacts.getFavoritesApi().getFavoritesProvider();
            default:
                return null;
        }
    }

    public boolean isLoading() {
        ISimpleDataProvider provider = getDataProvider();
        // Only filterable providers report loading; a null or plain provider counts as loaded.
        return provider instanceof IFilterableDataProvider && ((IFilterableDataProvider) provider).isDataLoading();
    }

    public void initSearch(String query) {
        // The query is trimmed. A blank query is stored as null for the active filter, but the
        // provider is still filtered with the empty string; for example, " " becomes "".
        String trimmed = query.trim();
        setSearchQuery(trimmed.isEmpty() ? null : trimmed);
        ISimpleDataProvider provider = getDataProvider();
        if (provider instanceof IFilterableDataProvider) {
            ((IFilterableDataProvider) provider).filterData(trimmed);
        }
    }

    @Nullable
    public String getSearchQuery() {
        return mSearchQueryMap.get(mActiveFilterType);
    }

    public void setSearchQuery(@Nullable String query) {
        // Stored under the active filter, so each filter keeps its own last query.
        mSearchQueryMap.put(mActiveFilterType, query);
    }

    protected void setupSubscriptions() {
        ISimpleDataProvider provider = getDataProvider();
        // Buddies also observe the buddy and presence controllers, which feed the PRESENCE_CHANGED
        // and REQUESTS_CHANGED events. The other base filters get only the list listener.
        switch (mActiveFilterType) {
            case CONTACTS:
            case FAVORITES:
                ((IFilterableDataProvider) provider).attachListener(mDataProviderListener);
                break;
            case BUDDIES:
                ((IFilterableDataProvider) provider).attachListener(mDataProviderListener);
                mObservables.buddy.attachObserver(this);
                mObservables.presence.attachObserver(this);
                break;
            default:
                break;
        }
    }

    /**
     * Detaches from every provider and both observers, not just the active ones, so it does not
     * depend on which filter was active before.
     */
    protected void detachAll() {
        // The contact provider exists only after the CONTACTS filter has been used once.
        if (mContactDataProvider != null) {
            mContactDataProvider.detachListener();
        }
        ((IFilterableDataProvider) mControllers.buddy.getDataProvider()).detachListener();
        mControllers.contacts.getFavoritesApi().getFavoritesProvider().detachListener();
        mObservables.buddy.detachObserver(this);
        mObservables.presence.detachObserver(this);
    }

    // endregion

    // region active item

    /** A tap on a row: remembers it under the current filter and opens its details. */
    public void onItemClicked(int position) {
        // The filter is stored with the position because a later filter switch would otherwise
        // resolve the position against another provider.
        mActiveItemPosition = position;
        mActiveItemFilterType = mActiveFilterType;
        showDetailsScreen();
    }

    public int getActiveItemPosition() {
        return mActiveItemPosition;
    }

    @Nullable
    public <T> T getActiveItem(@NonNull Class<T> type) {
        // If the filter changed since the tap, the item is looked up in the provider of the filter
        // it was tapped under. A position outside 0 to count-1 gives null, for example -1 before
        // any tap, or 5 in a list of 5. type.cast throws ClassCastException when the item is not
        // of the requested type.
        ISimpleDataProvider provider = mActiveItemFilterType == mActiveFilterType ? getDataProvider() : getDataProvider(mActiveItemFilterType);
        if (provider == null || mActiveItemPosition < 0 || mActiveItemPosition >= provider.getItemsCount()) {
            return null;
        }
        return type.cast(provider.getItemAt(mActiveItemPosition));
    }

    protected void showDetailsScreen() {
        // Buddy rows open buddy details. Every other filter, including filters added by
        // subclasses, opens contact details with the same kind of bundle.
        if (mActiveItemFilterType == EContactsFilterType.BUDDIES) {
            firePresenterEvent(Events.SHOW_BUDDY_DETAILS_SCREEN, getActiveItemData());
        } else {
            firePresenterEvent(Events.SHOW_CONTACT_DETAILS_SCREEN, getActiveItemData());
        }
    }

    /** What the details screen needs: the filter type and the contact id, or the buddy key for a buddy. */
    public Bundle getActiveItemData() {
        Bundle data = new Bundle();
        // The filter type is always stored, but the id is added only when the item still resolves,
        // so receivers must handle a bundle without an id.
        data.putSerializable("CONTACT_TYPE", mActiveItemFilterType);
        if (mActiveItemFilterType == EContactsFilterType.BUDDIES) {
            IBuddyListItem item = getActiveItem(IBuddyListItem.class);
            if (item != null) {
                data.putString("KEY_BUDDY_ID", ImpsUtils.getBuddyKey(item.getBuddy()));
            }
        } else {
            IdentifiableDataItem item = getActiveItem(IdentifiableDataItem.class);
            if (item != null) {
                data.putString("CONTACT_ID", item.getUniqueIdentifier());
            }
        }
        return data;
    }

    // endregion

    // region observers

    @Override
    public void onBuddyListUpdated() {
        // The list event is forwarded only while buddies are shown, and its data says the list is
        // not empty.
        if (isBuddyFilter()) {
            firePresenterEvent(Events.LIST_LOADED, false);
        }
    }

    @Override
    public void onBuddyFilterChanged(EBuddyFilterType filterType) {
        firePresenterEvent(Events.SUBFILTER_TYPE_CHANGED);
    }

    @Override
    public void onBuddyPresenceChanged(Buddy buddy) {
        firePresenterEvent(Events.PRESENCE_CHANGED, buddy);
    }

    @Override
    public void onSubscriptionRequest() {
        firePresenterEvent(Events.REQUESTS_CHANGED);
    }

    @Override
    public void onRemoteEndPresenceChanged(String accountNickname, String remoteAddress, EPresenceStatus status, String note) {
        if (isBuddyFilter()) {
            firePresenterEvent(Events.PRESENCE_CHANGED);
        }
    }

    @Override
    public void onPresenceUpdate(OwnPresence oldPresence, OwnPresence newPresence) {
    }

    @Override
    public void onBuddyRequestNumberChanged(int currentRequestNumber, int previousRequestNumber) {
        // Request count changes are forwarded only while requests are offered.
        if (isRequestAvailable()) {
            firePresenterEvent(Events.REQUESTS_CHANGED);
        }
    }

    // endregion

    private class ListListener implements IFilterableDataProvider.DataProviderListener {
        @Override
        public void onDataLoading() {
            firePresenterEvent(Events.LIST_LOADING);
        }

        @Override
        public void onDataLoaded(boolean isEmpty) {
            // The isEmpty flag travels on as the event data.
            Log.d(TAG, "list loaded, empty: " + isEmpty);
            firePresenterEvent(Events.LIST_LOADED, isEmpty);
        }
    }
}
