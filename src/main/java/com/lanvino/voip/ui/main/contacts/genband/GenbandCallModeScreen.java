/*
 * Dialog screen that lists call modes for the user to pick. A click maps the item's display name
 * to a numeric code, passes it to the presenter's call, and then closes the holder dialog. In
 * onCreate, the presenter must first configure itself from the saved state and build its list.
 * Only then does setupAdapter wire that same data provider into the RecyclerView, because both the
 * adapter and the click handler read items from it by position.
 */
package com.lanvino.voip.ui.main.contacts.genband;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringDef;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.lists.iconized.IconizedListAdapter;
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Layout(R.layout.genband_call_mode_action)
public class GenbandCallModeScreen extends AbstractScreen<GenbandCallModePresenter> implements OnRecyclerItemClickListener
{
	/**
	 * Item names are compared with these display strings, so list entries must use exactly this
	 * text to start a call.
	 */
	static final String CALL_MODE_VOIP = "VoIP";
	static final String CALL_MODE_CTC = "Click to Call";
	private static final String CALL_MODE_CS = "Circuit Switch";
	static final String CALL_MODE_SSD = "Single Stage Dialing";

	/**
	 * This source-retention StringDef lets lint check that strings marked with this annotation are
	 * one of the four constants; it has no effect at runtime.
	 */
	@Retention(RetentionPolicy.SOURCE)
	@StringDef(value = {
			CALL_MODE_VOIP,
			CALL_MODE_CTC,
			CALL_MODE_CS,
			CALL_MODE_SSD
	})
	public @interface CallModeType {}

	/**
	 * Stays null until setupAdapter runs in onCreate.
	 */
	@Nullable
	private IconizedListAdapter mCallModeAdapter;

	/**
	 * Bound through the Inject annotation to the layout view call_mode_action_list; setupAdapter
	 * expects it to be set.
	 */
	@SuppressWarnings("NullableProblems")
	@Inject(id = R.id.call_mode_action_list, col = false)
	protected RecyclerView mRecyclerView;

	@Override
	@MainThread
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getPresenter().setConfiguration(savedInstanceState);
		getPresenter().initCallModeList();
		setupAdapter();
	}

	private void setupAdapter() {
		mCallModeAdapter = new IconizedListAdapter(mRecyclerView);
		mCallModeAdapter.setDataProvider(getPresenter().getCallModeDataProvider());
		mCallModeAdapter.setShowIcons(false); //icons absent
		mCallModeAdapter.setOnItemClickListener(this);

		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		mRecyclerView.setAdapter(mCallModeAdapter);
	}

	@Override
	public void onPresenterEvent(@NonNull IPresenterEvent event) {}

	@SuppressWarnings("unchecked")
	@Override
	@NonNull
	public Class<? extends GenbandCallModePresenter> getPresenterClass()
	{
		return GenbandCallModePresenter.class;
	}

	@Override
	@Nullable
	public String getTitle()
	{
		return null;
	}

	@Override
	public void onItemClick(View view, int position)
	{
		// The position indexes the presenter's call mode provider, the same one given to the
		// adapter, so it matches the clicked row.
		IconizedListItem listItem = (IconizedListItem) getPresenter().getCallModeDataProvider().getItemAt(position);

		String type = listItem.name;

		new Bundle();
		getPresenter().getCurrentAccount();

		// A switch on a String uses equals, so matching is exact and case-sensitive. A name that
		// matches no case places no call, but the dialog still closes below.
		switch(type)
		{
			case CALL_MODE_VOIP:
				getPresenter().call(1);
				break;

			case CALL_MODE_CS:
				getPresenter().call(2);
				break;

			case CALL_MODE_SSD:
				// The Single Stage Dialing choice shows a wait toast before calling with code 100.
				toastLong(getString(R.string.tCallInProgressWait));
				getPresenter().call(100);
				break;

			case CALL_MODE_CTC:
				getPresenter().call(101);
				break;
		}

		dismissScreenHolderDialog();
	}
}
