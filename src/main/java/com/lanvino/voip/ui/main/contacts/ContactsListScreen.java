/*
 * Shows the contacts list through a ContactsListPresenter chosen by settings. The tabs come from
 * the presenter's visible filters, the toolbar spinner carries the buddy sub-filter, and the
 * recycler adapter is bound to the active filter's provider. Tab picks, spinner picks, row taps
 * and search text go to the presenter. Its events toggle the progress bar, refresh or re-bind the
 * adapter, or navigate to a details screen with the bundle the event carries. The search text is
 * kept here and reapplied each time the filter changes.
 */
package com.lanvino.voip.ui.main.contacts;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.views.Toolbar;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uireusable.CustomSearchView;
import com.lanvino.common.uireusable.adapters.GenericPersonAdapter;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.IPersonListItem;
import com.lanvino.common.util.LoaderFactory;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.contacts.ContactsListPresenter.ETabs;
import com.lanvino.voip.ui.main.contacts.broadworks.BroadWorksContactsListPresenter;
import com.lanvino.voip.ui.main.misc.EScreenList;

import java.util.ArrayList;
import java.util.List;

/**
 * The contacts tab of the brands (EScreenList.CONTACT_LIST under BroadWorksEnabled or FeatureX): a tab per filter
 * the presenter offers, the buddy sub-filter in the toolbar spinner, a search bar and the list of the active filter.
 * A tapped row opens its details (a buddy's, a contact's, or for a BroadWorks directory entry the editor that adds
 * it as a contact). The presenter is the brand's: BroadWorks directory or Bria X team.
 */
@Layout(R.layout.contacts_list_screen)
@Menu(R.menu.contacts_list_screen_menu)
public class ContactsListScreen extends AbstractScreen<ContactsListPresenter> implements TabLayout.OnTabSelectedListener,
        AdapterView.OnItemSelectedListener, OnRecyclerItemClickListener, CustomSearchView.EventHandler {

    private static final String TAG = "ContactsListScreen";

    @Inject(id = R.id.contacts_list_screen_tabs, col = false)
    private TabLayout mTabs;
    @Inject(id = R.id.contacts_list_screen_search_view, col = false)
    private CustomSearchView mSearchView;
    @Inject(id = R.id.contacts_list_screen_list, col = false)
    private RecyclerView mList;
    @Inject(id = R.id.contacts_list_screen_progress, col = false)
    private ProgressBar mProgress;

    private GenericPersonAdapter mAdapter;
    /** The search bar's text; it applies to whichever filter is active. */
    private String mQuery = "";

    @NonNull
    @Override
    protected Class<? extends ContactsListPresenter> getPresenterClass() {
        // BroadWorksEnabled takes precedence when both settings are on.
        if (Controllers.get().settings.getBool(ESetting.BroadWorksEnabled)) {
            return BroadWorksContactsListPresenter.class;
        }
        if (Controllers.get().settings.getBool(ESetting.FeatureX)) {
            return BriaXContactsListPresenter.class;
        }
        return ContactsListPresenter.class;
    }

    @Override
    public String getTitle() {
        return getString(R.string.tTabContacts);
    }

    @MainThread
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mList.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new GenericPersonAdapter(mList, LoaderFactory.createContactImageLoader(getActivity()),
                LoaderFactory.createPresenceLoader(getActivity()));
        mAdapter.setOnItemClickListener(this);
        mList.setAdapter(mAdapter);
        mSearchView.setEventHandler(this);
        mSearchView.setCleanSearchOnClose(true);
    }

    @MainThread
    @Override
    public void onStart(@Nullable Bundle savedInstanceState) {
        super.onStart(savedInstanceState);
        // subscribing settles which filters are offered
        getPresenter().subscribe(this);
        // Built after subscribing, so they reflect any fallback to CONTACTS made during
        // onSubscribe.
        updateTabs();
        updateSpinner();
        reloadList();
    }

    @MainThread
    @Override
    public void onStop(boolean finishing) {
        super.onStop(finishing);
        getPresenter().unsubscribe();
        Toolbar toolbar = (Toolbar) getToolbar();
        if (toolbar != null) {
            // Clears the listener and hides the spinner so the toolbar's spinner no longer routes
            // selections to this screen after it stops.
            toolbar.getSpinner().setOnItemSelectedListener(null);
            toolbar.setSpinnerVisible(false);
        }
    }

    @Override
    public void onPresenterEvent(@NonNull IPresenterEvent event) {
        // Events of other enum types are ignored rather than cast.
        if (!(event.getType() instanceof ContactsListPresenter.Events)) {
            return;
        }
        switch ((ContactsListPresenter.Events) event.getType()) {
            case FILTER_TYPE_CHANGED:
                updateSpinner();
                // After a filter switch the adapter gets the new provider and the screen's current
                // search text is applied to it. A query typed under one filter therefore carries
                // over to the next.
                reloadList();
                getPresenter().initSearch(mQuery);
                break;
            case FILTER_VISIBILITY_CHANGED:
                updateTabs();
                break;
            case REQUESTS_CHANGED:
                updateSpinner();
                // A request change can alter both the spinner's item count and the rows' content.
                mAdapter.notifyDataChanged();
                break;
            case LIST_LOADING:
                mProgress.setVisibility(View.VISIBLE);
                break;
            case SUBFILTER_TYPE_CHANGED:
            case PRESENCE_CHANGED:
            case LIST_LOADED:
                // Progress follows the provider's loading flag rather than the event itself, so
                // these events hide the bar only once loading has ended.
                mProgress.setVisibility(getPresenter().isLoading() ? View.VISIBLE : View.GONE);
                mAdapter.notifyDataChanged();
                break;
            case SHOW_CONTACT_DETAILS_SCREEN:
                // Bundle.getBoolean yields false when the key is absent, as in bundles from the
                // base presenter, so those open CONTACT_DISPLAY.
                Bundle data = (Bundle) event.getData();
                // a BroadWorks directory entry is not on the device: its details are the editor that adds it
                mCoordinator.flow(data).goTo(data.getBoolean("BROAD_WORKS_ACTIVE")
                        ? EScreenList.CONTACT_EDIT : EScreenList.CONTACT_DISPLAY);
                break;
            case SHOW_BUDDY_DETAILS_SCREEN:
                mCoordinator.flow((Bundle) event.getData()).goTo(EScreenList.BUDDY_DISPLAY);
                break;
            default:
                Log.w(TAG, "onPresenterEvent: " + event.getType() + " not handled");
        }
    }

    /** A tab per offered filter, the active one selected; built with the listener off so only taps reach the presenter. */
    private void updateTabs() {
        ContactsListPresenter presenter = getPresenter();
        ETabs active = presenter.getTabForFilter(presenter.getActiveFilterType());
        mTabs.removeOnTabSelectedListener(this);
        mTabs.removeAllTabs();
        // Tabs are added in enum order. Tabs whose filter is hidden or UNKNOWN are skipped, and
        // the tab matching the active filter is added selected.
        for (ETabs tab : ETabs.values()) {
            if (presenter.isFilterVisible(presenter.getFilterForTab(tab))) {
                mTabs.addTab(mTabs.newTab().setText(presenter.getTabName(tab)).setTag(tab), tab == active);
            }
        }
        mTabs.addOnTabSelectedListener(this);
    }

    /** The buddy sub-filter (all, online, requests where offered) in the toolbar spinner, on the filters that have one. */
    private void updateSpinner() {
        Toolbar toolbar = (Toolbar) getToolbar();
        if (toolbar == null) {
            return;
        }
        Spinner spinner = toolbar.getSpinner();
        // The listener is cleared while items and selection change, so rebuilding reports no
        // selection. It is set again at the end.
        spinner.setOnItemSelectedListener(null);
        if (!getPresenter().isSpinnerVisible()) {
            toolbar.setSpinnerVisible(false);
            return;
        }
        List<String> items = new ArrayList<>();
        items.add(getString(R.string.tBuddyFilterAll));
        items.add(getString(R.string.tBuddyFilterOnline));
        // Requests is the third item only when offered, matching position 2 in the presenter's
        // setSubFilterType.
        if (getPresenter().isRequestAvailable()) {
            items.add(getString(R.string.tBuddyFilterRequests));
        }
        toolbar.setSpinner(getActivity(), items, this);
        int selected = getPresenter().getSubFilterType();
        // Applied without animation and only when in range. For example, sub-filter 2 with only
        // two items keeps the spinner's default selection.
        if (selected >= 0 && selected < items.size()) {
            spinner.setSelection(selected, false);
        }
        spinner.setOnItemSelectedListener(toolbar);
    }

    @SuppressWarnings("unchecked")
    private void reloadList() {
        // The adapter expects person items. For a filter without a provider, null is bound as is.
        ISimpleDataProvider<IPersonListItem> provider = (ISimpleDataProvider<IPersonListItem>) getPresenter().getDataProvider();
        mAdapter.setDataProvider(provider);
        mProgress.setVisibility(getPresenter().isLoading() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The tag holds the ETabs value set in updateTabs.
        getPresenter().setActiveTab((ETabs) tab.getTag());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position is passed on unchanged; the presenter ignores unknown or unavailable
        // positions.
        getPresenter().setSubFilterType(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onItemClick(View view, int position) {
        getPresenter().onItemClicked(position);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.contacts_list_screen_mi_search) {
            mSearchView.open();
            return true;
        }
        return super.onMenuItemClick(item);
    }

    @Override
    public void searchFor(String query) {
        // Kept here so that a later filter switch can reapply it.
        mQuery = query;
        getPresenter().initSearch(query);
    }

    @Override
    public void onClear() {
    }

    @Override
    public void onOpened() {
    }

    @Override
    public void onClosed() {
    }
}
