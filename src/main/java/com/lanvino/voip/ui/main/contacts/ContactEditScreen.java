/*
 * Shows a form with first and last name fields, a photo and a list of phone numbers, all fed by
 * its presenter. Save passes the trimmed names to the presenter, and Cancel closes the screen. The
 * names are set once in onCreate and again on every CONTACT_LOADED event. The screen subscribes to
 * the presenter in onStart and unsubscribes in onStop. A CONTACT_SAVED or CONTACT_DISMISSED_UP
 * event closes the screen, while SAVE_FAILED leaves it open with the user's text so they can try
 * again.
 */
package com.lanvino.voip.ui.main.contacts;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.contacts.local.data.PhoneNumber;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.contacts.broadworks.BroadWorksContactEditPresenter;

/**
 * Adds a device contact (e.g. a call-log or SMS number) or adds a number to an existing one: names and the
 * numbers from ContactEditPresenter; Save stores them and closes the screen. Under BroadWorks its presenter also adds
 * a tapped BroadWorks directory entry, the names and numbers prefilled from it.
 */
@Layout(R.layout.contact_edit_screen)
public class ContactEditScreen extends AbstractScreen<ContactEditPresenter> {

    private static final String TAG = "ContactEditScreen";

    @Clickable
    @Inject(id = R.id.contact_edit_cancel_button, col = false)
    private Button mCancelButton;
    @Clickable
    @Inject(id = R.id.contact_edit_save_button, col = false)
    private Button mSaveButton;
    @Inject(id = R.id.contact_edit_photo, col = false)
    private ImageView mPhoto;
    @Inject(id = R.id.contact_edit_first_name, col = false)
    private EditText mFirstName;
    @Inject(id = R.id.contact_edit_last_name, col = false)
    private EditText mLastName;
    @Inject(id = R.id.contact_edit_phones, col = false)
    private LinearLayout mPhones;

    @NonNull
    @Override
    public Class<? extends ContactEditPresenter> getPresenterClass() {
        // The setting is read on every call. Both choices share ContactEditPresenter.Events, which
        // onPresenterEvent casts the event type to.
        return Controllers.get().settings.getBool(ESetting.BroadWorksEnabled)
                ? BroadWorksContactEditPresenter.class : ContactEditPresenter.class;
    }

    @Override
    public String getTitle() {
        return getPresenter().getTitle();
    }

    @MainThread
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Configured from the saved state before the name getters below are called.
        getPresenter().setConfiguration(savedInstanceState);
        mFirstName.setText(getPresenter().getFirstName());
        // a contact to add that comes with names (a BroadWorks directory entry) prefills them
        Contact contact = getPresenter().getContact();
        // Concatenating the two names checks that at least one is non-empty. For example, first ""
        // and last "Smith" gives "Smith", so both fields are overwritten. Two empty names leave
        // the presenter's first name in place and the last name blank.
        if (contact != null && !(contact.getFirstName() + contact.getLastName()).isEmpty()) {
            mFirstName.setText(contact.getFirstName());
            mLastName.setText(contact.getLastName());
        }
    }

    @MainThread
    @Override
    public void onStart(@Nullable Bundle savedInstanceState) {
        super.onStart(savedInstanceState);
        // Paired with the unsubscribe in onStop, so presenter events reach this screen only while
        // it is started.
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
        // The type is cast without a check, so the presenter may fire only values of
        // ContactEditPresenter.Events here.
        switch ((ContactEditPresenter.Events) event.getType()) {
            case TITLE_CHANGED:
                updateTitle();
                break;
            case CONTACT_LOADED:
                Contact contact = (Contact) event.getData();
                mFirstName.setText(contact.getFirstName());
                mLastName.setText(contact.getLastName());
                break;
            case PHOTO_UPDATED:
                mPhoto.setImageBitmap((Bitmap) event.getData());
                break;
            case PHONES_UPDATED:
                // The rows are rebuilt from scratch on each update: all old views are removed,
                // then one plain TextView is added per number, in the presenter's list order.
                mPhones.removeAllViews();
                for (PhoneNumber phone : getPresenter().getPhones()) {
                    TextView row = new TextView(getActivity());
                    row.setText(phone.getNumber());
                    mPhones.addView(row);
                }
                break;
            // A successful save shows a short toast and closes the screen. A failed save shows a
            // long toast and keeps the form open.
            case CONTACT_SAVED:
                toastShort(R.string.tContactSaved);
                close();
                break;
            case SAVE_FAILED:
                toastLong(R.string.tContactNotSaved);
                break;
            case CONTACT_DISMISSED_UP:
                close();
                break;
            default:
                Log.w(TAG, "onPresenterEvent: " + event.getType() + " not handled");
        }
    }

    @MainThread
    @Override
    public void onClick(@NonNull View v) {
        super.onClick(v);
        if (v.getId() == R.id.contact_edit_save_button) {
            // Both names are trimmed before saving, so " Ann " is stored as "Ann". super.onClick
            // runs first for every view.
            getPresenter().save(mFirstName.getText().toString().trim(), mLastName.getText().toString().trim());
        } else if (v.getId() == R.id.contact_edit_cancel_button) {
            close();
        }
    }

    /**
     * Hides the keyboard first. Then it either dismisses the dialog holding this screen or goes up
     * in the navigation flow, depending on how the screen is shown.
     */
    private void close() {
        hideKeyboard();
        if (isInsideDialog()) {
            dismissScreenHolderDialog();
        } else {
            mCoordinator.flow().goUp();
        }
    }
}
