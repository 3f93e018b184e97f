/*
 * Prepares a device contact for adding or editing and writes it back. setConfiguration checks the
 * bundle, takes an optional number to add and an optional buddy account, then either starts a new
 * local contact or loads an existing one with its phones off the main thread. Either way the edit
 * list starts as the contact's numbers plus the added one, announced by PHONES_UPDATED. save
 * splits that list: phone numbers go to the contacts provider in one batch, softphones afterwards
 * to ContactsDB because they need the contact id the batch may create; CONTACT_SAVED or
 * SAVE_FAILED reports the outcome.
 */
package com.lanvino.voip.ui.main.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.contacts.local.data.ContactsDB;
import com.lanvino.common.controller.contacts.local.data.PhoneNumber;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Adds a device contact or edits one: the start bundle's "SCREEN_ACTION" ("ACTION_ADD"/"ACTION_EDIT") with
 * "CONTACT_ID" for an edit, "CONTACT_PHONE_NUMBER" + "PHONE_TYPE" (-999: a softphone) to add to the contact,
 * "FIRST_NAME" for a new one; "CONTACT_TYPE" BUDDIES with "ACCOUNT_NICKNAME" also makes the softphone a SIP buddy
 * of that account. The names and numbers are saved to the device's contacts provider, softphones to ContactsDB.
 */
public class ContactEditPresenter extends AbstractPresenter {

    private static final String TAG = "ContactEditPresenter";
    public static final String KEY_CONTACT_ID = "CONTACT_ID";
    public static final String KEY_PHONE_NUMBER = "CONTACT_PHONE_NUMBER";
    public static final String KEY_PHONE_TYPE = "PHONE_TYPE";
    public static final String KEY_FIRST_NAME = "FIRST_NAME";
    public static final String KEY_SCREEN_ACTION = "SCREEN_ACTION";
    /** The callers' phone type of an address that is no phone number (a softphone). */
    public static final int PHONE_TYPE_SOFTPHONE = -999;

    public enum Events implements IPresenterEventTypeEnum {
        TITLE_CHANGED,
        CONTACT_LOADED,
        PHOTO_UPDATED,
        PHONES_UPDATED,
        CONTACT_SAVED,
        SAVE_FAILED,
        CONTACT_DISMISSED_UP;

        @Override
        public IPresenterEventTypeEnum getType() {
            return this;
        }
    }

    @Nullable
    protected Contact mContact;
    /**
     * The numbers being edited; refilled by clonePhonesFromContact and read by save.
     */
    protected final List<PhoneNumber> mPhones = new ArrayList<>();
    private String mTitle = "";
    private String mFirstName = "";
    /**
     * The number the caller asked to add, kept so it is appended again whenever the list is
     * rebuilt.
     */
    @Nullable
    private PhoneNumber mAddedPhone;
    /**
     * The account nickname of a BUDDIES start; null otherwise, and then no softphone becomes a
     * buddy extension.
     */
    @Nullable
    private String mBuddyAccount;
    @Nullable
    private Disposable mLoad;
    @Nullable
    private Disposable mPhotoLoad;

    /** Reads the start bundle: a contact id edits that contact, anything else valid adds one. */
    public void setConfiguration(@Nullable Bundle arguments) {
        // A null bundle, or one with neither a contact id nor a phone number key, closes the
        // screen.
        if (!validateBundle(arguments)) {
            firePresenterEvent(Events.CONTACT_DISMISSED_UP);
            return;
        }
        mAddedPhone = phoneFrom(arguments);
        // Compared by identity, which holds for enum constants.
        if (arguments.getSerializable(GlobalConstants.KEY_CONTACT_TYPE) == GlobalConstants.EContactsFilterType.BUDDIES) {
            mBuddyAccount = arguments.getString("ACCOUNT_NICKNAME");
        }
        // An explicit SCREEN_ACTION decides, editing only for "ACTION_EDIT"; without it a
        // CONTACT_ID key means edit. Example: a bundle with only a phone number adds a contact,
        // and one with CONTACT_ID plus SCREEN_ACTION "ACTION_ADD" adds one too.
        if (arguments.containsKey(KEY_SCREEN_ACTION) ? "ACTION_EDIT".equals(arguments.getSerializable(KEY_SCREEN_ACTION))
                : arguments.containsKey(KEY_CONTACT_ID)) {
            actionEdit(arguments.getString(KEY_CONTACT_ID));
        } else {
            actionAdd(arguments);
        }
    }

    @Nullable
    private static PhoneNumber phoneFrom(Bundle arguments) {
        String number = arguments.getString(KEY_PHONE_NUMBER);
        // An empty or missing number adds nothing.
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        // A missing type counts as mobile; the callers' -999 becomes the app's softphone type and
        // any other value is kept as a provider phone type. Example: "1001" with type -999 becomes
        // a softphone entry.
        int type = arguments.getInt(KEY_PHONE_TYPE, Phone.TYPE_MOBILE);
        return new PhoneNumber(number, type == PHONE_TYPE_SOFTPHONE ? PhoneNumber.TYPE_SOFTPHONE : type, null);
    }

    protected boolean validateBundle(Bundle bundle) {
        return bundle != null && (!TextUtils.isEmpty(bundle.getString(KEY_CONTACT_ID)) || bundle.containsKey(KEY_PHONE_NUMBER));
    }

    protected void actionAdd(@NonNull Bundle arguments) {
        setTitle(getString(R.string.tAddContact));
        // A new LOCAL contact whose number list starts with only the added number, if any.
        mContact = new Contact(Contact.Type.LOCAL, null);
        mFirstName = arguments.getString(KEY_FIRST_NAME, "");
        clonePhonesFromContact();
    }

    protected void actionEdit(String contactId) {
        setTitle(getString(R.string.tEditContact));
        // A previous load is dropped so only the latest contact arrives.
        dispose(mLoad);
        mLoad = mControllers.contacts.getContactsApi().getContact().byId(contactId).withPhones().asMaybe()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(contact -> {
                    // The screen gets the loaded contact first, then its photo load starts and the
                    // number list is rebuilt; an error or a lookup that finds nothing closes the
                    // screen.
                    mContact = contact;
                    firePresenterEvent(Events.CONTACT_LOADED, contact);
                    updateContactPhoto();
                    clonePhonesFromContact();
                }, e -> {
                    Log.e(TAG, "contact " + contactId + " not loaded", e);
                    firePresenterEvent(Events.CONTACT_DISMISSED_UP);
                }, () -> firePresenterEvent(Events.CONTACT_DISMISSED_UP));
    }

    /**
     * Every title change is also pushed to the screen as TITLE_CHANGED.
     */
    protected void setTitle(String title) {
        mTitle = title;
        firePresenterEvent(Events.TITLE_CHANGED, title);
    }

    public String getTitle() {
        return mTitle;
    }

    @Nullable
    public Contact getContact() {
        return mContact;
    }

    /** The first name the caller proposes for a new contact ("" if none). */
    public String getFirstName() {
        return mFirstName != null ? mFirstName : "";
    }

    public List<PhoneNumber> getPhones() {
        return mPhones;
    }

    /** Loads the contact's photo; PHOTO_UPDATED carries it (nothing is fired when there is none). */
    protected void updateContactPhoto() {
        // Nothing to load before a contact is set.
        if (mContact == null) {
            return;
        }
        // A photo load still running for an earlier call is dropped.
        dispose(mPhotoLoad);
        mPhotoLoad = mContact.getPhotoAsMaybe(getContext())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Bitmap photo) -> firePresenterEvent(Events.PHOTO_UPDATED, photo),
                        e -> Log.e(TAG, "photo not loaded", e));
    }

    /** The edited numbers start as a copy of the contact's. */
    protected void clonePhonesFromContact() {
        // The list is rebuilt from scratch, so numbers edited before a rebuild are discarded.
        mPhones.clear();
        if (mContact != null) {
            mPhones.addAll(mContact.getAllPhoneNumbers());
        }
        // The added number is appended only if no entry has exactly the same string; "+1555" and
        // "+1 555" count as different.
        if (mAddedPhone != null && !containsNumber(mPhones, mAddedPhone.getNumber())) {
            mPhones.add(mAddedPhone);
        }
        firePresenterEvent(Events.PHONES_UPDATED);
    }

    private static boolean containsNumber(List<PhoneNumber> phones, String number) {
        for (PhoneNumber phone : phones) {
            // TextUtils.equals also treats two nulls as equal.
            if (TextUtils.equals(phone.getNumber(), number)) {
                return true;
            }
        }
        return false;
    }

    /** Saves the names and the edited numbers (a new contact is inserted; an edited one gets its name and numbers replaced). */
    public void save(String firstName, String lastName) {
        // Nothing is saved, and no event fires, before setConfiguration has set a contact.
        if (mContact == null) {
            return;
        }
        // A null id means insert, any other id means update.
        final String contactId = mContact.getId();
        final List<PhoneNumber> phones = new ArrayList<>();
        final List<String> softphones = new ArrayList<>();
        // Softphones are held back from the provider batch; all other numbers go into it with
        // their type.
        for (PhoneNumber phone : mPhones) {
            if (phone.getType() == PhoneNumber.TYPE_SOFTPHONE) {
                softphones.add(phone.getNumber());
            } else {
                phones.add(phone);
            }
        }
        // Copied to a local so the background task uses the account as it is at this call.
        final String buddyAccount = mBuddyAccount;
        offloadLightWork(() -> {
            try {
                ContentResolver resolver = getContext().getContentResolver();
                // The provider writes run as one applyBatch call; any exception from it, the
                // raw-contact lookups or the softphone writes ends in SAVE_FAILED.
                ArrayList<ContentProviderOperation> ops = contactId == null
                        ? insertOperations(firstName, lastName, phones)
                        : updateOperations(resolver, contactId, firstName, lastName, phones);
                ContentProviderResult[] results = resolver.applyBatch(ContactsContract.AUTHORITY, ops);
                if (!softphones.isEmpty()) {
                    // For a new contact the first operation inserted its raw contact, so
                    // results[0].uri names it and contactIdOf turns that into the contact id the
                    // softphones are filed under.
                    saveSoftphones(contactId != null ? contactId : contactIdOf(resolver, results[0].uri), softphones, buddyAccount);
                }
                firePresenterEvent(Events.CONTACT_SAVED);
            } catch (Exception e) {
                Log.e(TAG, "contact not saved", e);
                firePresenterEvent(Events.SAVE_FAILED);
            }
        });
    }

    private static String contactIdOf(ContentResolver resolver, Uri rawContact) {
        // Reads the contact id from the raw contact's row; a missing row throws, which save
        // reports as SAVE_FAILED.
        try (android.database.Cursor c = resolver.query(rawContact, new String[]{ContactsContract.RawContacts.CONTACT_ID}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                return c.getString(0);
            }
        }
        throw new IllegalStateException("no contact for " + rawContact);
    }

    /** Softphones go to the app's ContactsDB; for a SIP buddy also an extension under the account (BuddyController reloads). */
    private void saveSoftphones(String contactId, List<String> softphones, @Nullable String buddyAccount) {
        ContactsDB db = ContactsDB.get(getContext());
        Account account = buddyAccount != null ? mControllers.accounts.getAccount(buddyAccount) : null;
        for (String softphone : softphones) {
            db.addSoftphone(contactId, softphone);
            // Without an account (no nickname, or none returned for it) only the softphone row is
            // written.
            if (account != null) {
                ContactsDB.Extension extension = new ContactsDB.Extension();
                // Split at the first '@': "1001@d" gives number 1001 and domain d; "1001", or an
                // address starting with '@', keeps the whole string as number and takes the
                // account's Domain setting.
                int at = softphone.indexOf('@');
                extension.number = at > 0 ? softphone.substring(0, at) : softphone;
                extension.domain = at > 0 ? softphone.substring(at + 1) : account.getStr(EAccountSetting.Domain);
                extension.contactId = contactId;
                extension.accountId = buddyAccount;
                db.addExtension(extension);
            }
        }
    }

    private static ArrayList<ContentProviderOperation> insertOperations(String firstName, String lastName, List<PhoneNumber> phones) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Operation 0 inserts a raw contact with no account type or name; the later inserts point
        // at it by back reference to index 0, which also makes results[0] the raw contact's uri.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());
        // One structured-name row holds both names.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.GIVEN_NAME, firstName)
                .withValue(StructuredName.FAMILY_NAME, lastName)
                .build());
        for (PhoneNumber phone : phones) {
            // One data row per number, with its type.
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, phone.getNumber())
                    .withValue(Phone.TYPE, phone.getType())
                    .build());
        }
        return ops;
    }

    private static ArrayList<ContentProviderOperation> updateOperations(ContentResolver resolver, String contactId,
                                                                        String firstName, String lastName, List<PhoneNumber> phones) {
        long rawContactId = -1;
        // Only the first raw contact of the contact is edited; -1 marks none found.
        try (android.database.Cursor c = resolver.query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts._ID}, ContactsContract.RawContacts.CONTACT_ID + "=?",
                new String[]{contactId}, null)) {
            if (c != null && c.moveToFirst()) {
                rawContactId = c.getLong(0);
            }
        }
        // A contact without a raw contact throws, reported by save as SAVE_FAILED.
        if (rawContactId < 0) {
            throw new IllegalStateException("no raw contact for contact " + contactId);
        }
        String raw = String.valueOf(rawContactId);
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // The existing name row is updated in place.
        ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                        new String[]{raw, StructuredName.CONTENT_ITEM_TYPE})
                .withValue(StructuredName.GIVEN_NAME, firstName)
                .withValue(StructuredName.FAMILY_NAME, lastName)
                .build());
        // All the raw contact's phone rows are deleted before the edited list is inserted, so
        // removed numbers disappear and the contact ends with exactly the edited numbers;
        // inserting first would have the delete remove the new rows too.
        ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                .withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                        new String[]{raw, Phone.CONTENT_ITEM_TYPE})
                .build());
        for (PhoneNumber phone : phones) {
            // The raw contact id is already known here, so no back reference is needed.
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                    .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, phone.getNumber())
                    .withValue(Phone.TYPE, phone.getType())
                    .build());
        }
        return ops;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending loads are disposed so no event fires after the presenter ends.
        dispose(mLoad);
        dispose(mPhotoLoad);
    }
}
