/*
 * Shows the number at the top and the presenter's action list below it, and forwards a tap on an
 * action to the presenter. The presenter is configured from the Bundle passed to onCreate before
 * anything reads from it, because the number and the list items only exist after setConfiguration.
 */
package com.lanvino.voip.ui.main.contacts;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.lists.iconized.IconizedListAdapter;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;

/** Bottom sheet of the ways to call a call-log number; tapping one places the call and closes the sheet. */
@Layout(R.layout.phone_action_select_screen)
public class PhoneActionSelectScreen extends AbstractScreen<PhoneActionSelectPresenter> implements OnRecyclerItemClickListener {

    @Inject(id = R.id.phone_action_select_number, col = false)
    private TextView mNumber;
    @Inject(id = R.id.phone_action_select_list, col = false)
    private RecyclerView mRecyclerView;

    @NonNull
    @Override
    public Class<? extends PhoneActionSelectPresenter> getPresenterClass() {
        return PhoneActionSelectPresenter.class;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @MainThread
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before getNumber and the adapter setup, since both read what this call fills
        // in.
        getPresenter().setConfiguration(savedInstanceState);
        mNumber.setText(getPresenter().getNumber());
        IconizedListAdapter adapter = new IconizedListAdapter(mRecyclerView);
        adapter.setDataProvider(getPresenter().getDataProvider());
        // The action items carry icon 0, so icons are turned off.
        adapter.setShowIcons(false);
        adapter.setOnItemClickListener(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onPresenterEvent(@NonNull IPresenterEvent event) {
    }

    @Override
    public void onItemClick(View view, int position) {
        // A non-null result is the phone controller's error text. The sheet closes whether or not
        // the call went through.
        String error = getPresenter().onActionSelected(position);
        if (error != null) {
            toastLong(error);
        }
        dismissScreenHolderDialog();
    }
}
