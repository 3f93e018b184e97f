/*
 * Loads what the details screen shows for one buddy or device contact and reports it through
 * presenter events. setConfiguration picks the source: a buddy key wins over a contact id, and
 * with neither the screen is told to close. A buddy is read at once from the buddy controller; a
 * contact is read off the main thread, then its photo. Each path fills the contact, number list
 * and status before DETAILS_LOADED, and any photo follows as PHOTO_UPDATED; missing or failing
 * data fires DISMISSED_UP.
 */
package com.lanvino.voip.ui.main.contacts;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.contacts.buddy.BuddyConversion;
import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.contacts.local.data.PhoneNumber;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Shows one contact ("CONTACT_ID", read from the device with its numbers and softphones) or one buddy
 * ("KEY_BUDDY_ID": its name, address and presence note).
 */
public class ContactDisplayPresenter extends AbstractPresenter {

    private static final String TAG = "ContactDisplayPresenter";

    public enum Events implements IPresenterEventTypeEnum {
        DETAILS_LOADED,
        PHOTO_UPDATED,
        DISMISSED_UP;

        @Override
        public IPresenterEventTypeEnum getType() {
            return this;
        }
    }

    @Nullable
    private Contact mContact;
    /**
     * Refilled on each load; getNumbers hands out this same list.
     */
    private final List<String> mNumbers = new ArrayList<>();
    /**
     * Set only for a buddy; a contact load leaves it as it was, "" at first.
     */
    private String mStatus = "";
    @Nullable
    private Disposable mLoad;
    @Nullable
    private Disposable mPhotoLoad;

    public void setConfiguration(@Nullable Bundle arguments) {
        String buddyKey = arguments != null ? arguments.getString("KEY_BUDDY_ID") : null;
        String contactId = arguments != null ? arguments.getString("CONTACT_ID") : null;
        if (!TextUtils.isEmpty(buddyKey)) {
            showBuddy(buddyKey);
        } else if (!TextUtils.isEmpty(contactId)) {
            showContact(contactId);
        } else {
            firePresenterEvent(Events.DISMISSED_UP);
        }
    }

    private void showBuddy(String buddyKey) {
        Buddy buddy = mControllers.buddy.getBuddy(buddyKey);
        if (buddy == null) {
            Log.w(TAG, "no buddy " + buddyKey);
            firePresenterEvent(Events.DISMISSED_UP);
            return;
        }
        // The buddy is shown through a converted contact, so getDisplayName works alike for both
        // sources; its only listed address is its IM address.
        mContact = BuddyConversion.getContact(buddy);
        mNumbers.clear();
        mNumbers.add(buddy.getImAddress());
        mStatus = buddy.getNote(getContext());
        firePresenterEvent(Events.DETAILS_LOADED);
        // A buddy without a photo fires no PHOTO_UPDATED.
        Bitmap photo = BuddyConversion.getPhoto(buddy);
        if (photo != null) {
            firePresenterEvent(Events.PHOTO_UPDATED, photo);
        }
    }

    private void showContact(String contactId) {
        // Earlier loads are dropped so a late result cannot overwrite this contact.
        dispose(mLoad);
        dispose(mPhotoLoad);
        mLoad = mControllers.contacts.getContactsApi().getContact().byId(contactId).withAllData().asMaybe()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(contact -> {
                    mContact = contact;
                    mNumbers.clear();
                    for (PhoneNumber phone : contact.getAllPhoneNumbers()) {
                        mNumbers.add(phone.getNumber());
                    }
                    firePresenterEvent(Events.DETAILS_LOADED);
                    // The photo load starts only after the details are out; a failure is only
                    // logged and fires nothing.
                    mPhotoLoad = contact.getPhotoAsMaybe(getContext()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                            .subscribe(photo -> firePresenterEvent(Events.PHOTO_UPDATED, photo), e -> Log.e(TAG, "photo not loaded", e));
                }, e -> {
                    // An error, or a lookup that finds nothing (the Maybe's completion), closes
                    // the screen.
                    Log.e(TAG, "contact " + contactId + " not loaded", e);
                    firePresenterEvent(Events.DISMISSED_UP);
                }, () -> firePresenterEvent(Events.DISMISSED_UP));
    }

    public String getDisplayName() {
        // Empty until a load has set the contact.
        return mContact != null ? mContact.getDisplayName() : "";
    }

    public List<String> getNumbers() {
        return mNumbers;
    }

    public String getStatus() {
        return mStatus;
    }

    @Override
    protected void onDestroy() {
        // Pending loads are disposed so their callbacks fire no events after the presenter ends.
        super.onDestroy();
        dispose(mLoad);
        dispose(mPhotoLoad);
    }
}
