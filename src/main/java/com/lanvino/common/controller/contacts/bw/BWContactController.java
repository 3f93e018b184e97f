/*
 * Holds the enterprise directory in memory and serves it to screens through one lazily made,
 * filter-backed provider. reloadDirectory fetches the directory on a heavy-work thread, using the
 * account's credentials and the configured XSI server. setDirectory then stores a copy and reruns
 * the provider's last query. The provider filters on the Filter's worker thread. In publishResults
 * it replaces the shown list and the query together and notifies observers.
 */
package com.lanvino.common.controller.contacts.bw;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.Filter;

import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uireusable.dataprovider.IFilterableSimpleDataProvider;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.broadworks.BroadWorksConnectionManager;
import com.lanvino.common.util.broadworks.BroadWorksObjectConversion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the BroadWorks enterprise directory and filters it by name prefix; observers hear each
 * published result.
 */
public class BWContactController extends RCtrlBase<IBWContactCtrlObserver, IBWContactCtrlEvents>
		implements IBWContactCtrlEvents {
	private static final String TAG = "BWContactController";

	private volatile List<BWContactDataObject> mDirectory = Collections.emptyList();
	/** Made when a screen first asks for it: a Filter needs a looper thread, which the controller's start has not. */
	private volatile DirectoryProvider mDataProvider;

	public BWContactController(@NonNull Context context) {
		super(context);
	}

	@Override
	public void reloadDirectory() {
		// Runs off the calling thread. Any failure, including a missing account, is only logged,
		// and the current directory stays.
		offloadHeavyWork(() -> {
			try {
				Account account = getController().getBroadworksCtrl().getEvents().getBroadWorksAccount();
				setDirectory(BroadWorksObjectConversion.toDataObjects(BroadWorksConnectionManager.loadEnterpriseDirectory(
						account.getStr(EAccountSetting.BwUserName), account.getStr(EAccountSetting.Domain),
						account.getStr(EAccountSetting.BwPassword),
						getController().getSettingsCtrl().getEvents().getStr(ESetting.BroadWorksXsiServer))));
			} catch (Exception e) {
				Log.w(TAG, "directory not loaded: " + e.getMessage());
			}
		});
	}

	/** Replaces the directory (as loaded from XSI) and republishes the last search. */
	public void setDirectory(@NonNull List<BWContactDataObject> directory) {
		// A copy is stored so that later changes to the caller's list do not alter what filtering
		// reads.
		mDirectory = new ArrayList<>(directory);
		// The volatile field is read once, since getDataProvider may set it on another thread.
		DirectoryProvider provider = mDataProvider;
		if (provider != null) {
			// Reruns the last published query against the new directory so the shown list updates;
			// with no provider yet, nothing is refreshed.
			provider.getFilter().filter(provider.mQuery);
		}
	}

	@Override
	public synchronized IFilterableSimpleDataProvider<BWContactDataObject> getDataProvider() {
		// synchronized keeps two first callers from creating two providers.
		if (mDataProvider == null) {
			mDataProvider = new DirectoryProvider();
		}
		return mDataProvider;
	}

	@Override
	public IBWContactCtrlEvents getEvents() {
		return this;
	}

	private class DirectoryProvider extends Filter implements IFilterableSimpleDataProvider<BWContactDataObject> {
		private List<BWContactDataObject> mShown = Collections.emptyList();
		/**
		 * The last published query, empty at first, so a refresh before any search shows the whole
		 * directory.
		 */
		private String mQuery = "";

		@Override
		public int getItemsCount() {
			return mShown.size();
		}

		@Override
		public BWContactDataObject getItemAt(int position) {
			// Indexes the last published result; a position outside it throws.
			return mShown.get(position);
		}

		@Override
		public void clean() {
			// Only the shown list is emptied and mQuery stays, so the next setDirectory fills it
			// again.
			mShown = Collections.emptyList();
		}

		@Override
		public Filter getFilter() {
			return this;
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// Matching ignores case: an entry matches when its "first last" text starts with the
			// query, or when a later word does. Example: the query "smi" keeps "Ann Smith" through
			// " smi". An empty query keeps everything.
			String query = constraint == null ? "" : constraint.toString().toLowerCase();
			List<BWContactDataObject> result = new ArrayList<>();
			for (BWContactDataObject entry : mDirectory) {
				String names = (entry.getFirstName() + " " + entry.getLastName()).toLowerCase();
				if (TextUtils.isEmpty(query) || names.startsWith(query) || names.contains(" " + query)) {
					result.add(entry);
				}
			}
			FilterResults results = new FilterResults();
			results.values = result;
			results.count = result.size();
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// The query and its results are replaced together, so mQuery names the search that
			// produced mShown.
			mQuery = constraint == null ? "" : constraint.toString();
			mShown = (List<BWContactDataObject>) results.values;
			notifyObserver(IBWContactCtrlObserver::onContactListUpdated);
		}
	}
}
