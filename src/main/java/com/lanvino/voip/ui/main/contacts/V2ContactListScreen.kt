/*
 * Shows a tabbed contact list whose rows, tabs and filter state come from a
 * V2ContactListPresenter. onCreate builds the list inside a multi-state container, builds the
 * tabs, creates the adapter and asks the presenter to load contacts. Between onStart and onStop
 * the screen is subscribed to presenter events, and a FILTER_TYPE_CHANGED event reattaches the
 * presenter's current data provider to the list. Tab selections go to the presenter. Each onResume
 * shows either the list or a permission error, depending on the active tab and the READ_CONTACTS
 * grant.
 */
package com.lanvino.voip.ui.main.contacts

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.annotation.MainThread
import android.support.design.widget.TabLayout
import android.support.v7.widget.AppCompatSpinner
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.customelements.internal.views.indexer.IndexLettersView
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.Inject
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.anyncbitmap.AbstractImageLoader
import com.lanvino.common.uiframework.anyncbitmap.PresenceLoader
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter
import com.lanvino.common.uiframework.presenters.IPresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uireusable.CustomSearchView
import com.lanvino.common.uireusable.adapters.GenericPersonAdapter
import com.lanvino.common.util.GlobalConstants.ETab
import com.lanvino.common.util.LoaderFactory
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.dialer.MultiStateViewHelper
import com.kennyc.view.MultiStateView

import java.util.ArrayList

/**
 * Subclasses may narrow Presenter, but getPresenterClass still reports V2ContactListPresenter
 * through an unchecked cast.
 */
@Layout(R.layout.v2_contact_list_screen)
@Menu(R.menu.contact_list_menu)
open class V2ContactListScreen<Presenter : V2ContactListPresenter> : AbstractScreen<Presenter>() {

    /**
     * Created in initAdapter but only attached to mPersonsList in reloadDataScreen, so the list
     * stays empty until the first reload.
     */
    protected lateinit var mAdapter: AbstractRecyclerAdapter<*, *>
    /**
     * Taken from MultiStateViewHelper in onCreate rather than injected, so it is only usable after
     * onCreate.
     */
    protected lateinit var mPersonsList: RecyclerView
    @Inject(id = R.id.v2_contacts_list_screen_tabs)
    private lateinit var mTabWidget: TabLayout
    private lateinit var mIndexLetterScroller: IndexLettersView
    @Inject(col = false, id = R.id.v2_contacts_list_screen_search_view)
    protected var mSearchView: CustomSearchView? = null
    @Inject(col = false, id = R.id.screen_toolbar_left_spinner)
    private lateinit var mSpinner: AppCompatSpinner
    @Inject(col = false, id = R.id.v2_contacts_list_screen_requests_buttons)
    private lateinit var mBuddyRequestsButtons: LinearLayout

    @Clickable
    @Inject(id = R.id.v2_contacts_list_screen_decline_all, inv = true, tag = 9, back = ESetting.ColorBrandTint)
    private lateinit var mButtonDeclineAll: TextView

    @Clickable
    @Inject(id = R.id.v2_contacts_list_screen_accept_all, inv = true, tag = 9, back = ESetting.ColorBrandTint)
    private lateinit var mButtonAcceptAll: TextView
    @Inject(id = R.id.v2_contacts_list_screen_touched_letter, inv = true, tag = 9, back = ESetting.ColorBrandTint)
    private lateinit var mTouchedIndexLetter: TextView

    private val TAG = "ContactsListScreen"

    /**
     * Built from the screen layout in onCreate; setVisibilities and the permission result switch
     * its view state between content and error.
     */
    private lateinit var mMultiStateHelper: MultiStateViewHelper

    override fun getPresenterClass(): Class<Presenter> = V2ContactListPresenter::class.java as Class<Presenter>

    override fun getTitle(): String? = "NEW CONTACT LIST SCREEN"

    /**
     * Events of any other type are ignored, and FILTER_TYPE_CHANGED is the only presenter event
     * that triggers work here.
     */
    override fun onPresenterEvent(event: IPresenterEvent<*, *>) {
        if (event.type is V2ContactListPresenter.Events) {
            val events = event.type as V2ContactListPresenter.Events
            Log.i(TAG, "Presenter Event: ${events.name}")
            when (events) {
                V2ContactListPresenter.Events.FILTER_TYPE_CHANGED -> reloadDataScreen()
            }
        }
    }

    /**
     * The provider is set before the adapter is attached, so the list never binds to a stale
     * provider; the change notification is deferred through post.
     */
    fun reloadDataScreen() {
        setDataProvider()
        mPersonsList.adapter = (mAdapter as RecyclerView.Adapter<*>)
        post { mAdapter.notifyDataChanged() }
    }

    /**
     * When the presenter has no provider yet, the adapter keeps whatever provider it already had.
     */
    private fun setDataProvider() {
        val dataProvider = presenter.getDataProvider()

        if (dataProvider == null) {
            Log.w(TAG, "setupAdapter: data provider is null")
            return
        }

        // mAdapter is star-projected, so an unchecked cast is needed to assign a provider of Any?.
        @Suppress("UNCHECKED_CAST")
        (mAdapter as AbstractRecyclerAdapter<Any?, *>).dataProvider = dataProvider as com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider<Any?>
    }

    /**
     * Subscribing here and unsubscribing in onStop limits presenter events to the started period.
     */
    override fun onStart(o: Bundle?) {
        super.onStart(o)
        presenter.subscribe(this)
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.unsubscribe()

    }

    /**
     * The helper must exist before mPersonsList is read from it, and the tabs are built before
     * presenter.initContact so the presenter's active tab is already reflected.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mMultiStateHelper = MultiStateViewHelper(layout)
        mPersonsList = mMultiStateHelper.recyclerView

        val manager = LinearLayoutManager(activity)
        mPersonsList.layoutManager = manager

        updateTabs()
        initAdapter()
        presenter.initContact()


    }

    /**
     * Replaces the error-state view with the missing-permission layout on every call; its button
     * requests READ_CONTACTS with code 103, which onRequestPermissionsResult handles.
     */
    private fun initRequestPermissionButton() {
        val multiStateView = mMultiStateHelper.multiStateView
        multiStateView.setViewForState(R.layout.missing_permission_error_state, MultiStateView.VIEW_STATE_ERROR)
        multiStateView.getView(MultiStateView.VIEW_STATE_ERROR)?.let {
            val errorTextView = it.findViewById<TextView>(R.id.missing_permission_error_state_text_view)
            errorTextView.text = getString(R.string.tContactsListPermissionError)
            val requestButton = it.findViewById<Button>(R.id.missing_permission_error_state_request_button)
            requestButton.setOnClickListener {
                // 103: contacts init permission request code
                requestPermission(Manifest.permission.READ_CONTACTS, 103, getString(R.string.tContactsListPermissionRequestExplanation))
            }
        }
    }


    fun initAdapter() {
        // The factory results are cast to the concrete loader types that GenericPersonAdapter
        // takes.
        val loader = LoaderFactory.createContactImageLoader(activity) as AbstractImageLoader
        val presenceLoader = LoaderFactory.createPresenceLoader(activity) as PresenceLoader
        mAdapter = GenericPersonAdapter(mPersonsList, loader, presenceLoader) as AbstractRecyclerAdapter<*, *>
    }

    /**
     * Only tabs carrying a tag reach the presenter, and the tag is cast to ETab, so every tab
     * added must be tagged with an ETab.
     */
    private val mTabListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab) {
            if (tab.tag != null) {
                presenter.changedTabSelected(tab.tag as ETab)
            }
        }

        override fun onTabUnselected(tab: TabLayout.Tab) {}

        override fun onTabReselected(tab: TabLayout.Tab) {}


    }

    /**
     * Tabs are added in list order: contacts, buddies, then favorites, each tagged with its ETab.
     */
    fun createTabs(): MutableList<TabLayout.Tab> {
        val items = ArrayList<TabLayout.Tab>(5)

        items.add(mTabWidget.newTab().setText(getString(R.string.tSwitchToContacts)).setTag(ETab.CONTACTS))
        items.add(mTabWidget.newTab().setText(getString(R.string.tSwitchToBuddies)).setTag(ETab.BUDDIES))
        items.add(mTabWidget.newTab().setText(getString(R.string.tFavorites)).setTag(ETab.FAVORITES))

        return items
    }


    /**
     * The listener is detached before the tabs are rebuilt and reattached last. This way the
     * automatic selection of the first added tab and the select in updateSelectedTab are not
     * reported to the presenter as user tab changes.
     */
    private fun updateTabs() {
        mTabWidget.let {
            it.removeAllTabs()
            it.removeOnTabSelectedListener(mTabListener)

            val tabs = createTabs()
            for (tab in tabs) {
                it.addTab(tab)
            }

            recolorTabs()
            updateSelectedTab()
            it.addOnTabSelectedListener(mTabListener)
        }
    }


    /**
     * Applies the shared TabLayout coloring to the freshly rebuilt tabs.
     */
    private fun recolorTabs() {
        val customizer = Coloring.get().getCustomizer(TabLayout::class.java)

        customizer.setTarget(mTabWidget)
        customizer.applyChanges()
    }

    /**
     * Tags are compared by identity, which matches ETab constants. If no tag matches activeTab,
     * the first added tab stays selected.
     */
    private fun updateSelectedTab() {
        val selectedTabId = presenter.activeTab
        mTabWidget.tabCount.let {
            for (i in 0 until it) {
                val tab = mTabWidget.getTabAt(i)
                if (tab != null && tab.tag === selectedTabId && !tab.isSelected) {
                    tab.select()
                }
            }
        }
    }

    /**
     * The check runs on every resume, so a permission granted or revoked outside the screen is
     * picked up when the screen returns.
     */
    override fun onResume() {
        super.onResume()
        setVisibilities()
    }

    /**
     * Only the contacts and favorites tabs depend on READ_CONTACTS. For example, with FAVORITES
     * active and the permission missing, the error state with the request button is shown, while
     * BUDDIES always shows content.
     */
    private fun setVisibilities() {
        val activeSelectedTab = presenter.activeTab
        if (activeSelectedTab == ETab.CONTACTS ||activeSelectedTab == ETab.FAVORITES) {
            if (!checkPermission(Manifest.permission.READ_CONTACTS)) {
                debug("setVisibilities: no Permission" )
                val multiStateView = mMultiStateHelper.multiStateView
                multiStateView.viewState = MultiStateView.VIEW_STATE_ERROR
                initRequestPermissionButton()

            } else {
                mMultiStateHelper.multiStateView.viewState = MultiStateView.VIEW_STATE_CONTENT
            }
        } else {
            mMultiStateHelper.multiStateView.viewState = MultiStateView.VIEW_STATE_CONTENT
        }
    }

    /**
     * An empty grantResults array, as when the request is interrupted, changes nothing for either
     * code.
     */
    @MainThread
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Code 103 comes from the error-state button. On a grant, contacts are loaded, the
            // provider is reattached and content is shown; on a denial the error state stays.
            103 -> {
                if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    debug("CP_PERMISSION_INIT_CONTACTS Granted")
                    presenter.initContact()
                    reloadDataScreen()
                    mMultiStateHelper.multiStateView.viewState = MultiStateView.VIEW_STATE_CONTENT
                }
            }
            // Code 111 is only logged; no state changes whatever the result.
            111 -> {
                if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    debug("CP_PERMISSION_WRITE_CONTACTS Granted")

                } else if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    debug("CP_PERMISSION_WRITE_CONTACTS Not Granted")
                }
            }
        }
    }
}
