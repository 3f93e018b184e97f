/*
 * Adds a TEAM filter and tab to the contacts list. In TEAM mode, data, search, sub-filters,
 * listeners and detail navigation are served by the buddy controller. Every other filter falls
 * through to ContactsListPresenter. TEAM is forced visible in both the filter and spinner maps.
 * The BUDDIES tab visibility is recomputed from feature settings and the configured XMPP and IM
 * SIP accounts whenever filter visibilities are updated.
 */
package com.lanvino.voip.ui.main.contacts;

import android.os.Bundle;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents.EBuddyFilterType;
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents.EBuddyGroupType;
import com.lanvino.common.controller.contacts.buddy.XmppBuddy;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.IBuddyListItem;
import com.lanvino.common.util.GlobalConstants.EContactsFilterType;
import com.lanvino.voip.R;

import java.util.List;

public class BriaXContactsListPresenter extends ContactsListPresenter {

    private static final String TAG = "BriaXContactsListPresenter";

    @Override
    protected void initFilterVisibilityMap()
    {
        super.initFilterVisibilityMap();

        mFilterVisibilityMap.put(EContactsFilterType.TEAM, true);
    }

    @Override
    protected void initSpinnerVisibilityMap()
    {
        super.initSpinnerVisibilityMap();

        mSpinnerVisibilityMap.put(EContactsFilterType.TEAM, true);
    }

    @Override
    protected void detachAll()
    {
        super.detachAll();
        ((IFilterableDataProvider) mControllers.buddy.getDataProvider()).detachListener();
        // Detaches the buddy listener and observers unconditionally, even though
        // setupSubscriptions attaches them only while TEAM is active.
        mObservables.buddy.detachObserver(this);
        mObservables.presence.detachObserver(this);
    }

    @Override
    protected void setupSubscriptions()
    {
        super.setupSubscriptions();
        // Only TEAM attaches the buddy data-provider listener and the buddy and presence
        // observers; other filters rely on the superclass subscriptions.
        switch (getActiveFilterType())
        {
            case TEAM:
                ((IFilterableDataProvider) mControllers.buddy.getDataProvider()).attachListener(mDataProviderListener);
                mObservables.buddy.attachObserver(this);
                mObservables.presence.attachObserver(this);
                break;
        }
    }

    @Override
    public void updateActiveFilterType()
    {
        super.updateActiveFilterType();
        if (getActiveFilterType() == EContactsFilterType.TEAM)
        {
            // Entering TEAM also switches the buddy controller's group type to TEAM.
            mControllers.buddy.setBuddyGroupType(EBuddyGroupType.TEAM);
        }
    }

    @Override
    public int getSubFilterType()
    {
        if (getActiveFilterType() == EContactsFilterType.TEAM)
        {
            // Maps ALL to 0, ONLINE to 1 and REQUESTS to 2, and any other filter type to -1.
            // setSubFilterType maps back only positions 0 and 1.
            EBuddyFilterType currentFilterType = mControllers.buddy.getBuddyFilterType();
            switch (currentFilterType)
            {
                case ALL:
                    return 0;

                case ONLINE:
                    return 1;

                case REQUESTS:
                    return 2;
            }
            return -1;
        }
        return super.getSubFilterType();
    }

    @Override
    public ISimpleDataProvider getDataProvider()
    {
        switch (getActiveFilterType())
        {
            case TEAM:
                return mControllers.buddy.getDataProvider();

            default:
                return super.getDataProvider();
        }
    }

    @Override
    public void initSearch(String query)
    {
        switch (getActiveFilterType())
        {
            case TEAM:
            {
                // A blank query is stored as a null search query, but the data provider is still
                // filtered with the trimmed empty string.
                final String trimmedQuery = query.trim();
                setSearchQuery(trimmedQuery.isEmpty() ? null : trimmedQuery);
                ((IFilterableDataProvider) getDataProvider()).filterData(trimmedQuery);
                break;
            }

            default:
                super.initSearch(query);
                break;
        }
    }

    @Override
    protected void initSearchQueryMap()
    {
        super.initSearchQueryMap();
        mSearchQueryMap.put(EContactsFilterType.TEAM, "");
    }

    @Override
    public boolean isRequestAvailable()
    {
        // Requests are never reported as available while TEAM is active, whatever the superclass
        // says.
        return getActiveFilterType() != EContactsFilterType.TEAM && super.isRequestAvailable();
    }

    @Override
    public String getTabName(ETabs tab)
    {
        switch (tab)
        {
            case TEAM_TAB:
                return getString(R.string.tSwitchToTeamTab);

            default:
                return super.getTabName(tab);
        }
    }

    @Override
    public EContactsFilterType getFilterForTab(ContactsListPresenter.ETabs tab)
    {
        switch (tab)
        {
            case TEAM_TAB:
                return EContactsFilterType.TEAM;

            default:
                return super.getFilterForTab(tab);
        }
    }

    @Override
    public ContactsListPresenter.ETabs getTabForFilter(EContactsFilterType filter)
    {
        switch (filter)
        {
            case TEAM:
                return ContactsListPresenter.ETabs.TEAM_TAB;

            default:
                return super.getTabForFilter(filter);
        }
    }

    @Override
    public void setSubFilterType(int position)
    {
        if (getActiveFilterType() == EContactsFilterType.TEAM)
        {
            // Positions other than 0 and 1 leave the buddy filter unchanged. In every case the
            // superclass still handles the position.
            switch (position)
            {
                case 0:
                    setTeamFilterType(EBuddyFilterType.ALL);
                    break;

                case 1:
                    setTeamFilterType(EBuddyFilterType.ONLINE);
                    break;

            }
        }
        super.setSubFilterType(position);
    }

    private void setTeamFilterType(EBuddyFilterType filterType)
    {
        // Fires SUBFILTER_TYPE_CHANGED and LIST_LOADED only when the filter actually changes, so
        // reselecting the current entry reloads nothing.
        if (mControllers.buddy.getBuddyFilterType() != filterType)
        {
            mControllers.buddy.setBuddyFilterType(filterType);
            firePresenterEvent(ContactsListPresenter.Events.SUBFILTER_TYPE_CHANGED);
            firePresenterEvent(ContactsListPresenter.Events.LIST_LOADED, true);
        }
    }

    @Override
    public boolean isBuddyFilter()
    {
        return getActiveFilterType() == EContactsFilterType.BUDDIES ||
                getActiveFilterType() == EContactsFilterType.TEAM;
    }

    @Override
    protected void showDetailsScreen()
    {
        switch (getActiveFilterType())
        {
            case TEAM:
            {
                firePresenterEvent(Events.SHOW_BUDDY_DETAILS_SCREEN, getActiveItemData());
                break;
            }
            default:
            {
                super.showDetailsScreen();
            }
        }
    }

    @Override
    public Bundle getActiveItemData()
    {
        // Uses the filter type that was recorded with the active item, not the currently active
        // filter.
        if (mActiveItemFilterType == EContactsFilterType.TEAM)
        {
            Bundle data = new Bundle();
            data.putSerializable("CONTACT_TYPE", mActiveItemFilterType);

            // Assumes the active item is a buddy list item wrapping an XmppBuddy; any other buddy
            // type fails the cast.
            XmppBuddy buddy = (XmppBuddy) getActiveItem(IBuddyListItem.class).getBuddy();
            data.putString("CONTACT_SUB_TYPE", "XMPP");
            data.putString("KEY_BUDDY_ID", ImpsUtils.getBuddyKey(buddy));
            return data;
        }
        return super.getActiveItemData();
    }
    private boolean isBuddyTabVisible()
    {
        // IMPS counts as supported only when FeatureGenband is off and both IMPS checks pass.
        boolean supportImps = !mControllers.settings.getBool(ESetting.FeatureGenband) && ImpsUtils.isImpsEnabled() && ImpsUtils.isImpsFeatureEnabled();

        List<Account> xmppAccounts = mControllers.accounts.getAccounts(EAccountType.Xmpp);
        if (mControllers.settings.getBool(ESetting.FeatureX))
        {
            // True when there are no XMPP accounts, or exactly one and it is hardwired. Example:
            // with FeatureX on, one hardwired XMPP account and no IM SIP accounts, the expression
            // is (supportImps && false || false) && supportImps, which is false. Adding any IM SIP
            // account makes it equal supportImps.
            boolean withoutOrHardwiredAccounts = xmppAccounts.size() == 1
                    && xmppAccounts.get(0).getBool(EAccountSetting.Hardwired)
                    || xmppAccounts.size() == 0;

            boolean hasImSipAccounts = !mControllers.accounts.getImSipAccounts().isEmpty();

            return (supportImps && !withoutOrHardwiredAccounts || hasImSipAccounts)
                    && supportImps;
        }

        return supportImps;
    }
    @Override
    public boolean updateFilterVisibilities()
    {
        boolean changed = super.updateFilterVisibilities();

        boolean showBuddyTab = isBuddyTabVisible();

        // Updates the BUDDIES entry and marks a change only when the computed visibility differs
        // from the stored one.
        if (mFilterVisibilityMap.get(EContactsFilterType.BUDDIES) != showBuddyTab)
        {
            mFilterVisibilityMap.put(EContactsFilterType.BUDDIES, showBuddyTab);
            changed = true;
        }

        return changed;
    }
}
