/*
 * Picks the data provider behind a contact list from the active tab and announces changes with
 * FILTER_TYPE_CHANGED. The contacts provider is a lateinit created in initContact, so initContact
 * must run before getDataProvider is called while CONTACTS is active. Both a finished provider
 * load and a tab change fire the same event, so listeners re-read getDataProvider either way.
 */
package com.lanvino.voip.ui.main.contacts

import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.ContactDataProviderV2
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider
import com.lanvino.common.util.GlobalConstants

open class V2ContactListPresenter: AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        FILTER_TYPE_CHANGED;

        override fun getType(): IPresenterEventTypeEnum = this
    }

    private lateinit var mContactsDataProvider: ContactDataProviderV2
    /**
     * Starts on CONTACTS, which makes getDataProvider depend on initContact from the outset.
     */
    var activeTab = GlobalConstants.ETab.CONTACTS

    fun initContact() {
        initContactsDataProvider()
    }

    private fun initContactsDataProvider() {
        mContactsDataProvider = ContactDataProviderV2(getContext())
        mContactsDataProvider.attachListener(object :
            IFilterableDataProvider.DataProviderListener {
            override fun onDataLoading() {

            }

            override fun onDataLoaded(isEmpty: Boolean) {
                // Fires on every completed load, whether or not the result is empty.
                firePresenterEvent(V2ContactListPresenter.Events.FILTER_TYPE_CHANGED)
            }

        })
        mContactsDataProvider.initialize()
    }

    fun changedTabSelected(activeTab: GlobalConstants.ETab) {
        this.activeTab = activeTab
        firePresenterEvent(
            Events.FILTER_TYPE_CHANGED
        )

    }

    /**
     * Returns the contacts provider for CONTACTS and the buddy controller's provider for BUDDIES.
     * It returns null for FAVORITES and for any other tab.
     */
    fun getDataProvider(): ISimpleDataProvider<*>? {
        if (activeTab == GlobalConstants.ETab.CONTACTS) {
            return mContactsDataProvider
        } else if (activeTab === GlobalConstants.ETab.BUDDIES) {
            return mControllers.buddy.dataProvider
        } else if (activeTab === GlobalConstants.ETab.FAVORITES) {
            return null
        }
        return null
    }

}
