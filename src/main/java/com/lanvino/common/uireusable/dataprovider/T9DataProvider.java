/*
 * Builds the smart-dial (T9) result list as a MatrixCursor that merges phone and SIP rows from the
 * contacts provider, softphone numbers from ContactsDB, and XMPP buddies whose vCard lists phone
 * numbers. The contacts cursor and the buddy list are cached lazily. They are rebuilt when the
 * contacts observable fires, throttled to one requery per second, or when the buddy controller
 * reports a list update. For each query, provideFilteredDataSet walks the cached contacts in name
 * order and interleaves one buddy per contact row. It then appends leftover buddies and softphone
 * matches that have not been emitted, stopping at about RESULT_LIMIT rows. Every row carries a
 * match code, and the highlight positions are stored in the matcher that getSmartDialNameMatcher
 * exposes; clean() releases the subscription, the observer and the cursor.
 */
package com.lanvino.common.uireusable.dataprovider;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.contacts.buddy.BuddyConversion;
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.contacts.buddy.VCard;
import com.lanvino.common.controller.contacts.buddy.XmppBuddy;
import com.lanvino.common.controller.contacts.local.data.ContactsDB;
import com.lanvino.common.controller.contacts.local.provider.ContactQueries;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.t9.SmartDialMatchPosition;
import com.lanvino.common.util.t9.SmartDialNameMatcher;
import com.lanvino.common.util.t9.T9ListItem;

import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class T9DataProvider extends AbstractFilterableCursorDataProvider<T9ListItem> {
    /**
     * Negative type codes keep softphone and SIP rows apart from Android's Phone.TYPE values,
     * which are zero or positive. vCard types are encoded at -1000 and below, so they do not
     * collide with these either.
     */
    public static final int SOFTPHONE_TYPE = -1;
    public static final int SIP_ADDRESS_TYPE = -2;
    private static final String TAG = "T9DataProvider";

    /**
     * The limit is checked only after all rows for a contact or buddy are added, so one entry with
     * several numbers can carry the count a few rows past 40.
     */
    private static final int RESULT_LIMIT = 40;

    @NonNull
    private Set<String> mContactIds = new HashSet<>();
    @Nullable
    private SmartDialNameMatcher mSmartDialNameMatcher;

    @Nullable
    private Cursor mContactsCursor;
    @NonNull
    private ContactsDB mContactsDB;
    @Nullable
    private Disposable mContactsObserverDisposable;
    @NonNull
    private IBuddyCtrlObserver mIBuddyCtrlObserver = new IBuddyCtrlObserver() {
        @Override
        public void onBuddyListUpdated() {
            updateXmppBuddiesWithNumbers();
        }

        @Override
        public void onBuddyPresenceChanged(Buddy buddy) {
            // not used
        }

        @Override
        public void onSubscriptionRequest() {
            // not used
        }

        @Override
        public void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType eBuddyFilterType) {
            // not used
        }
    };
    @Nullable
    private List<XmppBuddy> mXmppBuddiesWithNumbers;

    public T9DataProvider(@NonNull Context context) {
        super(context);

        mContactsDB = ContactsDB.get(context);
        // throttleLast handles the last change notification that arrives within each second,
        // so a burst of contact changes causes one requery that sees the latest state.
        mContactsObserverDisposable = Controllers.get().contacts.getContactsApi().getObservable()
                .subscribeOn(Schedulers.io())
                .throttleLast(1, TimeUnit.SECONDS, Schedulers.io())
                .subscribe(
                        uri -> updateContactsCursor(),
                        e -> Log.d(TAG, "Error: " + e.getMessage()));

        // Attached for the provider's lifetime; clean() detaches it, and without that call the
        // controller would keep this provider referenced.
        Observables.get().buddy.attachObserver(mIBuddyCtrlObserver);
    }

    private synchronized void updateContactsCursor() {
        // The previous cursor is closed before a new one replaces it, so only one provider cursor
        // is open at a time.
        closeContactsCursor();
        // mContentResolver comes from the superclass. If it is null, the cursor stays null and
        // extractIds returns an empty set, so queries then show only buddies and softphone rows.
        if (mContentResolver != null) {
            //noinspection MissingPermission
            mContactsCursor = mContentResolver.query(
                    ContactQueries.T9Query.URI,
                    ContactQueries.T9Query.PROJECTION,
                    Phone.MIMETYPE + "=? OR " + Data.MIMETYPE + "=?",
                    ContactQueries.T9Query.SELECTION_ARGS,
                    "LOWER(" + Phone.DISPLAY_NAME + ") ASC");
        }

        // IDs are taken inside the same synchronized call, so mContactIds always matches the
        // cursor just stored.
        mContactIds = extractIds(mContactsCursor);
    }

    private synchronized void closeContactsCursor() {
        if (mContactsCursor != null) {
            mContactsCursor.close();
            mContactsCursor = null;
        }
    }

    @Nullable
    private synchronized Cursor getContactsCursor() {
        if (mContactsCursor == null) {
            updateContactsCursor();
        }

        return mContactsCursor;
    }

    @Nullable
    private synchronized List<XmppBuddy> getXmppBuddiesWithNumbers() {
        if (mXmppBuddiesWithNumbers == null) {
            updateXmppBuddiesWithNumbers();
        }

        return mXmppBuddiesWithNumbers;
    }

    private synchronized void updateXmppBuddiesWithNumbers() {
        // Every buddy of the XMPP type is cast to XmppBuddy. Buddies are kept only if they have a
        // non-empty display name and at least one vCard phone number, because processXmppBuddy
        // reads both.
        List<Buddy> listOfBuddies = Controllers.get().buddy.getListOfBuddies(Buddy.EBuddyType.XMPP);
        ArrayList<XmppBuddy> xmppBuddies = null;
        if (listOfBuddies != null) {
            xmppBuddies = new ArrayList<>(listOfBuddies.size());
            for (Buddy buddy : listOfBuddies) {
                XmppBuddy xmppBuddy = (XmppBuddy) buddy;
                if (!TextUtils.isEmpty(xmppBuddy.getDisplayName()) &&
                        xmppBuddy.getVCard() != null &&
                        !xmppBuddy.getVCard().getPhoneList().isEmpty()) {
                    xmppBuddies.add(xmppBuddy);
                }
            }
            xmppBuddies.trimToSize();
        }

        // A null buddy list still yields an empty list, so the cache counts as loaded and callers
        // can iterate without a null check.
        mXmppBuddiesWithNumbers = xmppBuddies != null ? xmppBuddies : new ArrayList<>();
    }

    @Override
    @NonNull
    protected synchronized T9ListItem constructDataObject(@NonNull Cursor cursor, int position) {
        if (position < 0 || position >= cursor.getCount()) {
            return T9ListItem.createBuilder().build();
        }
        cursor.moveToPosition(position);

        return T9ListItem.createBuilder()
                .setContactId(cursor.getString(0))
                .setDisplayName(cursor.getString(1))
                .setImageUri(cursor.getString(3))
                .setImageBytes(cursor.getBlob(5))
                .setMatchType(cursor.getInt(6))
                .setNumber(cursor.getString(2))
                .setNumberType(cursor.getInt(4))
                .build();
    }

    @Override
    @NonNull
    protected Cursor provideFullDataSet(@NonNull ContentResolver contentResolver) {
        // Nothing is listed without a query: the full data set is an empty cursor with the result
        // columns.
        return new MatrixCursor(ContactQueries.T9Query.RESULT_PROJECTION, 1);
    }

    @Override
    @SuppressLint("UseSparseArrays")
    @NonNull
    protected synchronized Cursor provideFilteredDataSet(@NonNull ContentResolver contentResolver, @NonNull String query) {
        // Maps each contact ID to the softphone numbers matching the query. The flags map starts
        // every such ID at false and marks it true once its softphone rows are emitted, which
        // stops duplicates across the three stages below.
        Map<String, List<String>> softphoneIdToNumbers = mContactsDB.getIdSoftphonePairForQuery(query);
        Map<String, Boolean> softphoneIdProcessedFlagsMap = new HashMap<>();
        for (Entry<String, List<String>> entry : softphoneIdToNumbers.entrySet()) {
            softphoneIdProcessedFlagsMap.put(entry.getKey(), false);
        }

        List<XmppBuddy> xmppBuddies = getXmppBuddiesWithNumbers();
        Iterator<XmppBuddy> iterator = xmppBuddies.iterator();
        int position = 0;
        MatrixCursor filteredCursorContacts = null;
        try {
            // A new matcher is created for each query, so match positions from an earlier query
            // are not reused.
            mSmartDialNameMatcher = new SmartDialNameMatcher(query);
            Cursor contactsCursor = getContactsCursor();
            // If there are no contacts, the loop is skipped, and buddies and softphone-only
            // matches are still added after the try block.
            if (contactsCursor == null || !contactsCursor.moveToFirst()) {
                // do nothing here
            } else {
                filteredCursorContacts = new MatrixCursor(ContactQueries.T9Query.RESULT_PROJECTION, Math.min(RESULT_LIMIT, contactsCursor.getCount()));
                // Unlike softphoneIdToNumbers, this map holds every softphone number of the listed
                // contacts. It is used so that a name match shows all of the contact's softphone
                // numbers.
                Map<String, List<String>> softphoneNumbers = mContactsDB.getIdSoftphonePairForIds(mContactIds);
                while (true) {
                    String contactId = contactsCursor.getString(0);
                    List<String> softphoneNumbersForId = softphoneIdToNumbers.get(contactId);

                    String displayName = contactsCursor.getString(1);
                    String number = contactsCursor.getString(2);
                    String photoUri = contactsCursor.getString(3);
                    String phoneType = contactsCursor.getString(5);
                    // Column 5 of the provider query holds the row's MIME type. SIP-address rows
                    // get SIP_ADDRESS_TYPE, and phone rows keep their Phone.TYPE from column 4.
                    int numberType = "vnd.android.cursor.item/sip_address".equals(phoneType) ? SIP_ADDRESS_TYPE : contactsCursor.getInt(4);

                    boolean nameMatches = mSmartDialNameMatcher.matchesName(displayName);
                    SmartDialMatchPosition matchesNumber = mSmartDialNameMatcher.matchesNumber(number);
                    boolean numberMatches = matchesNumber != null;

                    boolean matchesSoftphone = softphoneNumbersForId != null;

                    // The provider returns one row per number, so a contact with two numbers
                    // passes here twice. It gets a name row for each number but gets its softphone
                    // rows only once, because of the flag.
                    if (nameMatches) {
                        mSmartDialNameMatcher.getSmartDialMatchPositions().put(contactId, mSmartDialNameMatcher.getMatchPositions());
                        position = addRow(filteredCursorContacts, position, contactId, displayName, number, photoUri, 0, numberType);

                        List<String> softphoneIds = softphoneNumbers.get(contactId);
                        // Boolean.TRUE.equals treats a contact missing from the flags map, one
                        // with no query-matching softphone, as not yet processed.
                        if (softphoneIds != null && !Boolean.TRUE.equals(softphoneIdProcessedFlagsMap.get(contactId))) {
                            softphoneIdProcessedFlagsMap.put(contactId, true);
                            for (String softphoneId : softphoneIds) {
                                position = addRow(filteredCursorContacts, position, contactId, displayName, softphoneId, photoUri,
                                        0, SOFTPHONE_TYPE);
                            }
                        }
                    }

                    if (matchesSoftphone) {
                        // This lookup cannot return null: matchesSoftphone means the ID is a key
                        // of softphoneIdToNumbers, and every such key was seeded in the flags map.
                        // The highlight covers the first query.length() characters of the
                        // softphone number.
                        if (!softphoneIdProcessedFlagsMap.get(contactId)) {
                            softphoneIdProcessedFlagsMap.put(contactId, true);
                            for (String softphoneNumberForId : softphoneNumbersForId) {
                                position = addRow(filteredCursorContacts, position, contactId, displayName, softphoneNumberForId, photoUri,
                                        2, SOFTPHONE_TYPE);
                                mSmartDialNameMatcher.getSmartDialMatchPositions().put(contactId + "_" + softphoneNumberForId, Collections
                                        .singletonList(new SmartDialMatchPosition(0, query.length())));
                            }
                        }
                    }

                    // A number match is listed only when the name did not match, so the same
                    // number is not shown twice with different codes.
                    if (numberMatches && !nameMatches) {
                        position = addRow(filteredCursorContacts, position, contactId, displayName, number, photoUri,
                                1, numberType);
                        mSmartDialNameMatcher.getSmartDialMatchPositions().put(contactId + "_" + number, Collections.singletonList(matchesNumber));
                    }

                    // Exactly one buddy is consumed per contact row, which spreads buddies through
                    // the name-ordered contacts instead of grouping them at the end.
                    if (iterator.hasNext()) {
                        position = processXmppBuddy(filteredCursorContacts, iterator.next(), position);
                    }

                    // The limit is checked only here, after all rows for this contact row are
                    // added; see RESULT_LIMIT.
                    if (!contactsCursor.moveToNext() || position >= RESULT_LIMIT) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Rows added before the exception are kept, and position still counts them, so the
            // later stages continue from there.
            Log.e(TAG, "Contacts exception " + e.getMessage());
        }

        // Reached when there were no contacts or an exception happened before the cursor was
        // created. Buddies and softphone rows still need a target cursor.
        if (filteredCursorContacts == null) {
            filteredCursorContacts = new MatrixCursor(ContactQueries.T9Query.RESULT_PROJECTION, RESULT_LIMIT);
        }

        // Buddies left over once the contacts run out or the limit stops the loop are processed
        // here until the limit is reached.
        while (position < RESULT_LIMIT && iterator.hasNext()) {
            position = processXmppBuddy(filteredCursorContacts, iterator.next(), position);
        }

        Set<Entry<String, Boolean>> entries = softphoneIdProcessedFlagsMap.entrySet();
        for (Entry<String, Boolean> entry : entries) {
            if (position >= RESULT_LIMIT) {
                break;
            }

            // Entries still false are softphone matches whose contact never appeared in the walked
            // rows, either because it is not in the cursor or because the loop stopped early.
            if (!entry.getValue()) {

                // A contact row is looked up by ID, with column 0 as the display name and column 1
                // as the photo URI. Try-with-resources closes it, and a missing row skips this
                // entry.
                try (Cursor contactRow = ContactDataProvider.getContactRow(entry.getKey(), mContentResolver)) {
                    if (contactRow == null || !contactRow.moveToFirst()) {
                        continue;
                    }
                    
                    String displayName = contactRow.getString(0);
                    // Only the first matching softphone number is shown for these contacts, unlike
                    // the loop above, which lists every one.
                    String softphoneNumberForId = softphoneIdToNumbers.get(entry.getKey()).get(0);
                    String photoUri = contactRow.getString(1);

                    position = addRow(filteredCursorContacts, position, entry.getKey(), displayName, softphoneNumberForId, photoUri, 2, SOFTPHONE_TYPE);
                    mSmartDialNameMatcher.getSmartDialMatchPositions().put(entry.getKey() + "_" + softphoneNumberForId, Collections.singletonList(new SmartDialMatchPosition(0, query
                            .length())));
                } catch (Exception e) {
                    Log.e(TAG, "Error while gathering data for a Softphone contact", e);
                }
            }
        }

        return filteredCursorContacts;
    }

    @Override
    protected String performQuerySanitization(@NonNull String textToLookFor) {
        return sanitizeQuery(textToLookFor);
    }

    // Match codes: 0 - name match, 1 - number match, 2 - softphone match
    private static int addRow(MatrixCursor filteredCursorContacts, int position, String contactId, String name, String matchedNumber, String uri, int code, int numberType) {
        // Rows are written in RESULT_PROJECTION order, with no photo bytes because the image is
        // given as a URI. Returning position + 1 is how every caller counts rows toward
        // RESULT_LIMIT.
        Object[] values = new Object[7];
        values[0] = contactId;
        values[1] = name;
        values[2] = matchedNumber;
        values[3] = uri;
        values[4] = numberType;
        values[5] = null;
        values[6] = code;

        filteredCursorContacts.newRow().add(values[0])
                .add(values[1])
                .add(values[2])
                .add(values[3])
                .add(values[4])
                .add(values[5])
                .add(values[6]);
        return position + 1;
    }

    /**
     * This overload is for XMPP buddies, which have an in-memory photo instead of a provider URI.
     * It stores the PNG bytes in column 5 and an empty string as the URI.
     */
    private static int addRow(MatrixCursor filteredCursorContacts, int position, String contactId, String name, String matchedNumber, byte[] photoBytes, int code, int numberType) {
        Object[] values = new Object[7];
        values[0] = contactId;
        values[1] = name;
        values[2] = matchedNumber;
        values[3] = "";
        values[4] = numberType;
        values[5] = photoBytes;
        values[6] = code;

        filteredCursorContacts.newRow().add(values[0])
                .add(values[1])
                .add(values[2])
                .add(values[3])
                .add(values[4])
                .add(values[5])
                .add(values[6]);
        return position + 1;
    }

    @NonNull
    private static Set<String> extractIds(@Nullable Cursor contactsCursor) {
        // The cursor's position is saved and restored around the scan, so a caller part-way
        // through iterating it is not moved. For example, at position 3, the method reads every ID
        // and then returns the cursor to 3.
        if (contactsCursor == null) {
            return new HashSet<>();
        } else {
            Set<String> ids = new HashSet<>(contactsCursor.getCount());

            int position = contactsCursor.getPosition();
            if (contactsCursor.moveToFirst()) {
                do {
                    ids.add(contactsCursor.getString(0));
                } while (contactsCursor.moveToNext());
            }
            contactsCursor.moveToPosition(position);

            return ids;
        }
    }

    @Nullable
    public SmartDialNameMatcher getSmartDialNameMatcher() {
        return mSmartDialNameMatcher;
    }

    @Override
    public void clean() {
        // The subscription is disposed before the cursor is closed, so a throttled notification
        // that arrives after this point does not reopen it.
        super.clean();
        if (mContactsObserverDisposable != null) {
            mContactsObserverDisposable.dispose();
        }
        Observables.get().buddy.detachObserver(mIBuddyCtrlObserver);
        closeContactsCursor();

        if (mSmartDialNameMatcher != null) {
            // The position map is cleared in case a caller still holds the matcher returned by
            // getSmartDialNameMatcher.
            mSmartDialNameMatcher.getSmartDialMatchPositions().clear();
            mSmartDialNameMatcher = null;
        }
    }

    private static String sanitizeQuery(@NonNull String rawQuery) {
        // For example, "555 12 34" becomes "5551234" because only digits remain, while "John
        // Smith" is returned as typed. An all-whitespace input leaves noSpaces empty, so the raw
        // text is returned.
        String noSpaces = rawQuery.replaceAll("\\s", "");

        boolean allDigits = !noSpaces.isEmpty() && TextUtils.isDigitsOnly(noSpaces);

        return allDigits ? noSpaces : rawQuery;
    }

    private int processXmppBuddy(@NonNull MatrixCursor filteredCursorContacts, @Nullable XmppBuddy xmppBuddy, int position) {
        if (xmppBuddy == null) {
            // Nothing to add
            return position;
        }
        String buddyId = xmppBuddy.getUniqueIdentifier();
        String displayName = xmppBuddy.getDisplayName();
        byte[] photoBytes = getBuddyPhotoAsBytes(xmppBuddy);

        List<VCard.PhoneNumberType> phoneNumbers = xmppBuddy.getVCard().getPhoneList();
        // On a name match, every vCard number is listed with code 0, and the same name positions
        // are stored under buddyId for each number. Otherwise, only numbers that match the query
        // are listed, with code 1, each keyed by buddyId + "_" + number.
        if (mSmartDialNameMatcher.matchesName(displayName)) {
            for (VCard.PhoneNumberType phoneNumberType : phoneNumbers) {
                position = addRow(filteredCursorContacts, position, buddyId, displayName, phoneNumberType.number, photoBytes,
                        0, encodeVCardNumberType(phoneNumberType.phoneType));
                mSmartDialNameMatcher.getSmartDialMatchPositions().put(buddyId, mSmartDialNameMatcher.getMatchPositions());
            }
        } else {
            for (VCard.PhoneNumberType phoneNumberType : phoneNumbers) {
                SmartDialMatchPosition matchesNumber = mSmartDialNameMatcher.matchesNumber(phoneNumberType.number);
                if (matchesNumber != null) {
                    position = addRow(filteredCursorContacts, position, buddyId, displayName, phoneNumberType.number, photoBytes,
                            1, encodeVCardNumberType(phoneNumberType.phoneType));
                    mSmartDialNameMatcher.getSmartDialMatchPositions().put(buddyId + "_" + phoneNumberType.number, Collections.singletonList(matchesNumber));
                }
            }
        }
        return position;
    }

    private static int encodeVCardNumberType(@NonNull VCard.EPhoneType phoneType) {
        // For example, ordinal 2 encodes to -998, and decodeVCardNumberType(-998) returns
        // values()[2]. The offset keeps these codes below SOFTPHONE_TYPE and SIP_ADDRESS_TYPE.
        return phoneType.ordinal() - 1000;
    }

    public static VCard.EPhoneType decodeVCardNumberType(int rawType) {
        return VCard.EPhoneType.values()[rawType + 1000];
    }

    private static byte[] getBuddyPhotoAsBytes(@NonNull XmppBuddy xmppBuddy) {
        Bitmap photo = BuddyConversion.getPhoto(xmppBuddy);
        if (photo == null) {
            return null;
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect. The bytes go into the
        // photo-bytes column that constructDataObject reads back.
        photo.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }
}
