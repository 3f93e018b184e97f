/*
 * Lets the user pick one of the offered presence statuses and edit the note, then publish both
 * through the presenter. onCreate seeds mStatus and the note field from the current own presence
 * and locks either control as the presenter's settings say. The checked row always follows
 * mStatus, which survives state save and restore under KEY_STATUS. The screen is subscribed to the
 * presenter only between onStart and onStop, so a changed status list redraws the rows and the
 * GO_UP fired after save closes the screen.
 */
package com.lanvino.voip.ui.main.im;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.presence.OwnPresence;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;

import java.util.List;

/**
 * Changes the own presence: one of the offered statuses and a note. Save publishes both and goes
 * back to the conversation list; discard goes back unchanged.
 */
@Layout(R.layout.presence_change_screen)
@Menu(R.menu.edit_menu)
public class PresenceChangeScreen extends AbstractScreen<PresenceChangePresenter> {
    /**
     * Saved-state key for the chosen status, so a recreated screen keeps the user's unsaved
     * choice.
     */
    private static final String KEY_STATUS = "KEY_STATUS";

    @Inject(id = R.id.presence_change_note, col = false)
    private EditText mNote;
    @Inject(id = R.id.presence_change_list, col = false)
    private ListView mList;

    /**
     * The status that save will publish: the current status at first, then whatever row was tapped
     * last; it is kept apart from the list because the list's adapter is rebuilt whenever the
     * statuses change.
     */
    private EPresenceStatus mStatus;

    @Override
    public void onCreate(@Nullable Bundle args) {
        super.onCreate(args);
        OwnPresence presence = getPresenter().getPresence();
        mStatus = presence.getStatus();
        mNote.setText(presence.getPresenceNote());
        // The locks only disable the controls; the values shown in them are still sent on save.
        mNote.setEnabled(!getPresenter().isNoteChangeDisabled());
        mList.setEnabled(!getPresenter().isStatusChangeDisabled());
        // A tap only records the status; nothing is published until save.
        mList.setOnItemClickListener((parent, view, position, id) -> mStatus = (EPresenceStatus) parent.getItemAtPosition(position));
        // Runs after mStatus is set, so the current status comes up checked.
        showStatuses();
    }

    @Override
    public void onStart(@Nullable Bundle args) {
        super.onStart(args);
        // Subscribing attaches the presenter to the presence statuses, which is what turns list
        // updates into STATUSES_CHANGED events here.
        getPresenter().subscribe(this);
    }

    @Override
    public void onStop(boolean finishing) {
        super.onStop(finishing);
        // Detaches again, so a stopped screen gets no list redraws and no GO_UP.
        getPresenter().unsubscribe();
    }

    @Override
    public void onSaveState(@NonNull Bundle state) {
        super.onSaveState(state);
        state.putSerializable(KEY_STATUS, mStatus);
    }

    @Override
    public void onRestoreState(@NonNull Bundle state) {
        super.onRestoreState(state);
        // Replaces the status read from the presence in onCreate with the user's unsaved choice,
        // then redraws so the checked row matches it.
        mStatus = (EPresenceStatus) state.getSerializable(KEY_STATUS);
        showStatuses();
    }

    /**
     * Rebuilds the rows from the statuses offered now and checks mStatus's row: with [A, B, C] and
     * mStatus B, row 1 is checked; if mStatus is no longer offered, indexOf gives -1 and no row is
     * checked, but mStatus itself is kept and still sent on save.
     */
    private void showStatuses() {
        List<EPresenceStatus> statuses = getPresenter().getStatuses();
        mList.setAdapter(new StatusAdapter(getActivity(), statuses));
        int checked = statuses.indexOf(mStatus);
        if (checked >= 0) {
            mList.setItemChecked(checked, true);
        } else {
            mList.clearChoices();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.mi_edit_save) {
            // The note is trimmed, so "  away " is published as "away"; the screen stays open
            // until the presenter's GO_UP arrives.
            getPresenter().save(mStatus, mNote.getText().toString().trim());
            return true;
        } else if (item.getItemId() == R.id.mi_edit_discard) {
            // Discard leaves without calling the presenter, so nothing is published.
            mCoordinator.flow().goUp();
            return true;
        }
        return super.onMenuItemClick(item);
    }

    @Override
    public void onPresenterEvent(@NonNull IPresenterEvent event) {
        if (event.getType() == PresenceChangePresenter.Events.STATUSES_CHANGED) {
            showStatuses();
        } else if (event.getType() == PresenceChangePresenter.Events.GO_UP) {
            mCoordinator.flow().goUp();
        }
    }

    @NonNull
    @Override
    protected Class<? extends PresenceChangePresenter> getPresenterClass() {
        return PresenceChangePresenter.class;
    }

    @Override
    public String getTitle() {
        return getString(R.string.tMyPresenceStatus);
    }

    /** A checkable row per status: its icon and its label. */
    private static class StatusAdapter extends ArrayAdapter<EPresenceStatus> {
        StatusAdapter(Context context, List<EPresenceStatus> statuses) {
            super(context, android.R.layout.simple_list_item_single_choice, statuses);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // The single-choice layout's row is a TextView (a CheckedTextView); its default text
            // is replaced by the status's label.
            TextView row = (TextView) super.getView(position, convertView, parent);
            EPresenceStatus status = getItem(position);
            row.setText(status.getText(getContext()));
            // Puts the status icon at the row's start side, which follows the layout direction.
            row.setCompoundDrawablesRelativeWithIntrinsicBounds(status.getIconResourceId(), 0, 0, 0);
            return row;
        }
    }
}
