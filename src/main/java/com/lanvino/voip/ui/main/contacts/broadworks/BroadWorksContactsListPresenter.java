/*
 * Contacts list presenter that adds a BROADWORKS filter, mapped to the directory tab, whose rows
 * come from the broadworksContacts controller instead of the base provider. While that filter is
 * active, search text goes to the provider's own filter, and mLoading stays true until
 * onContactListUpdated arrives through the bwContact observable. The selected row is passed on as
 * a position bundle, which the edit presenter's actionAdd reads. The observer is attached in
 * setupSubscriptions only while the filter is active, and it is detached in both detachAll and
 * onDestroy.
 */
package com.lanvino.voip.ui.main.contacts.broadworks;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.text.TextUtils;

import com.lanvino.common.controller.contacts.bw.IBWContactCtrlObserver;
import com.lanvino.common.uireusable.dataprovider.IFilterableSimpleDataProvider;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.main.contacts.ContactsListPresenter;

public class BroadWorksContactsListPresenter extends ContactsListPresenter implements IBWContactCtrlObserver
{
	private static final String TAG = "BroadWorksContactsListPresenter";
	private boolean mLoading;

	/**
	 * Every branch below checks this, so switching tabs changes the data provider, search path,
	 * loading state and item bundle together.
	 */
	public boolean isBroadWorksActive()
	{
		return getActiveFilterType() == GlobalConstants.EContactsFilterType.BROADWORKS;
	}

	@Override
	public ISimpleDataProvider getDataProvider()
	{
		return isBroadWorksActive() ?
				mControllers.broadworksContacts.getDataProvider()
				: super.getDataProvider();
	}

	@Override
	@MainThread
	public void onDestroy() {
		super.onDestroy();

		mObservables.bwContact.detachObserver(this);
	}

	@Override
	public GlobalConstants.EContactsFilterType getFilterForTab(ETabs tab) {
		return tab == ETabs.DIRECTORY_TAB ? GlobalConstants.EContactsFilterType.BROADWORKS : super.getFilterForTab(tab);
	}

	@Override
	public Bundle getActiveItemData() {
		if(isBroadWorksActive())
		{
			// These keys match those checked by the edit presenter's validateBundle, and the
			// position indexes the same directory data provider.
			Bundle args = new Bundle();
			args.putBoolean("BROAD_WORKS_ACTIVE", true);
			args.putInt("ITEM_POSITION", getActiveItemPosition());
			return args;
		}
		else
		{
			return super.getActiveItemData();
		}
	}

	@Override
	protected void initFilterVisibilityMap() {
		super.initFilterVisibilityMap();

		// The directory filter is visible, shows no spinner per the map below, and starts with an
		// empty search query.
		mFilterVisibilityMap.put(GlobalConstants.EContactsFilterType.BROADWORKS, true);
	}

	@Override
	protected void initSpinnerVisibilityMap() {
		super.initSpinnerVisibilityMap();

		mSpinnerVisibilityMap.put(GlobalConstants.EContactsFilterType.BROADWORKS, false);
	}

	@Override
	protected void initSearchQueryMap() {
		super.initSearchQueryMap();

		mSearchQueryMap.put(GlobalConstants.EContactsFilterType.BROADWORKS, "");
	}

	@Override
	public void initSearch(String query) {
		Log.d("BRACE-11972", "initSearch: "+query);

		// The query must not be null. After trimming, a whitespace-only query is stored as a null
		// search query below, while the filter still runs with the empty string.
		query = query.trim();

		if (isBroadWorksActive()) {
			Log.d("BRACE-11972", "initSearch: start filtering");

			// Set before filtering starts, so isLoading reports true until onContactListUpdated
			// clears it.
			mLoading = true;
			// The cast relies on the directory data provider implementing
			// IFilterableSimpleDataProvider.
			setSearchQuery(TextUtils.isEmpty(query) ? null : query);
			((IFilterableSimpleDataProvider) getDataProvider()).getFilter().filter(query);

		} else {
			super.initSearch(query);
		}
	}

	@Override
	public boolean isLoading() {
		return isBroadWorksActive() ? mLoading : super.isLoading();
	}

	@Override
	protected void detachAll() {
		super.detachAll();

		mObservables.bwContact.detachObserver(this);
	}

	@Override
	protected void setupSubscriptions() {
		super.setupSubscriptions();

		// Attached only while the directory filter is active; detaching in detachAll and onDestroy
		// covers both cases.
		if (isBroadWorksActive()) {
			mObservables.bwContact.attachObserver(this);
		}
	}

	@Override
	public void onContactListUpdated() {
		Log.d("BRACE-11972", "onContactListUpdated: filtering stopped");
		// mLoading is cleared even if another filter is now active, but LIST_LOADED is fired only
		// for the directory filter.
		mLoading = false;
		if (isBroadWorksActive()) {
			firePresenterEvent(Events.LIST_LOADED, false);
		}
	}
}
