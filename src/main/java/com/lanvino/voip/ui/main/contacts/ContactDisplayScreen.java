/*
 * Displays one contact's or buddy's details from ContactDisplayPresenter's events. The screen
 * hands the presenter its onCreate bundle to choose what to load, listens between onStart and
 * onStop, and redraws name, status and number rows on each DETAILS_LOADED; PHOTO_UPDATED sets the
 * image and DISMISSED_UP closes the screen.
 */
package com.lanvino.voip.ui.main.contacts;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;

/** A contact's details (from the call log or a conversation): name, photo and numbers. */
@Layout(R.layout.contact_display_screen)
public class ContactDisplayScreen extends AbstractScreen<ContactDisplayPresenter> {

    @Inject(id = R.id.contact_display_photo, col = false)
    private ImageView mPhoto;
    @Inject(id = R.id.contact_display_name, col = false)
    private TextView mName;
    @Inject(id = R.id.contact_display_status, col = false)
    private TextView mStatus;
    @Inject(id = R.id.contact_display_phones, col = false)
    private LinearLayout mNumbers;

    @NonNull
    @Override
    public Class<? extends ContactDisplayPresenter> getPresenterClass() {
        return ContactDisplayPresenter.class;
    }

    @Override
    public String getTitle() {
        return getString(R.string.tContactDetails);
    }

    @MainThread
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter reads its buddy or contact id from this bundle; with neither it fires
        // DISMISSED_UP.
        getPresenter().setConfiguration(savedInstanceState);
    }

    @MainThread
    @Override
    public void onStart(@Nullable Bundle savedInstanceState) {
        super.onStart(savedInstanceState);
        // Events reach this screen only while it is subscribed, between start and stop.
        getPresenter().subscribe(this);
    }

    @MainThread
    @Override
    public void onStop(boolean finishing) {
        super.onStop(finishing);
        getPresenter().unsubscribe();
    }

    @Override
    public void onPresenterEvent(@NonNull IPresenterEvent event) {
        switch ((ContactDisplayPresenter.Events) event.getType()) {
            case DETAILS_LOADED:
                mName.setText(getPresenter().getDisplayName());
                mStatus.setText(getPresenter().getStatus());
                // Old rows are removed first so a repeated load does not list numbers twice; each
                // number gets one plain TextView row.
                mNumbers.removeAllViews();
                for (String number : getPresenter().getNumbers()) {
                    TextView row = new TextView(getActivity());
                    row.setText(number);
                    mNumbers.addView(row);
                }
                break;
            case PHOTO_UPDATED:
                // The event's data is the Bitmap the presenter loaded.
                mPhoto.setImageBitmap((Bitmap) event.getData());
                break;
            case DISMISSED_UP:
                // Shown inside a dialog, the screen closes its dialog; otherwise the flow goes
                // back up one screen.
                if (isInsideDialog()) {
                    dismissScreenHolderDialog();
                } else {
                    mCoordinator.flow().goUp();
                }
                break;
        }
    }
}
