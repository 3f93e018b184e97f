/*
 * Builds contact list cursors for the list UI from the platform contacts provider, in the
 * seven-column FilterResult layout that constructDataObject reads back by index.
 * provideFullDataSet lists every contact with a non-empty display name, one row each.
 * provideFilteredDataSet asks the provider for contact data rows matching the query, drops
 * repeated name rows, and merges in softphone entries from the local contacts database. Display
 * names are split into first and last name by getNames, and mime types are turned into UI labels
 * by convertMimetypeForUi. Both queries sort by the key chosen from the contact sort-order
 * setting.
 */
package com.lanvino.common.uireusable.dataprovider;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contacts.ContactsSortBy;
import com.lanvino.common.controller.contacts.local.data.ContactsDB;
import com.lanvino.common.controller.contacts.local.provider.ContactQueries;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uireusable.datatypes.IPersonListItem;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.t9.ContactDataItem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactDataProviderV2 extends AbstractFilterableCursorDataProvider<IPersonListItem> {

    private static final String TAG = "ContactDataProviderV2";
    /**
     * Mime type key for rows built from locally stored softphone entries; convertMimetypeForUi
     * turns it into the "Softphone" label.
     */
    private static final String SOFTPHONE_MIMETYPE = "";

    /**
     * Read back by index after getContactRow: 0 display name, 1 photo URI, 2 photo id.
     */
    private static final String[] CONTACT_ROW_PROJECTION = new String[]{
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.PHOTO_URI,
            ContactsContract.Contacts.PHOTO_ID
    };

    /**
     * The single placeholder is bound to the contact id passed to getContactRow.
     */
    private static final String CONTACT_ROW_SELECTION =
            String.format("%s = ?", ContactsContract.Contacts._ID);

    public ContactDataProviderV2(Context ctx) {
        super(ctx);
    }

    @Override
    @NonNull
    protected IPersonListItem constructDataObject(@NonNull Cursor cursor, final int position) {

        cursor.moveToPosition(position);
        final String id = cursor.getString(0);

        final String firstName = cursor.getString(1);
        final String lastName = cursor.getString(2);
        final String queryData = cursor.getString(3);
        final String queryDataType = cursor.getString(4);
        final String imageUri = cursor.getString(5);
        final int imageId = cursor.getInt(6);
        return ContactDataItem.createBuilder()
                .setId(id)
                .setFirstName(firstName)
                .setLastName(lastName)
                .setQueryData(queryData)
                .setQueryDataType(queryDataType)
                .setImageUri(imageUri)
                .setImageId(imageId)
                .build();
    }

    @Override
    @NonNull
    @SuppressLint("Recycle")
    protected Cursor provideFullDataSet(@NonNull ContentResolver resolver) {

        final String[] PROJECTION = ContactQueries.AllContacts.PROJECTION;

        final String SELECTION;
        // Contacts with an empty display name are always excluded; unless ShowAllContacts is on,
        // only contacts in a visible group are kept.
        if (!Controllers.get().settings.getBool(ESetting.ShowAllContacts)) {
            SELECTION = ContactsContract.Contacts.DISPLAY_NAME + " <> ''"
                    + " AND " + ContactsContract.Contacts.IN_VISIBLE_GROUP + " = 1";
        } else {
            SELECTION = ContactsContract.Contacts.DISPLAY_NAME + " <> ''";
        }

        String SORTORDER = ContactDataProvider.getSortOrderQuery();

        // Capacity-one empty cursor, returned when the provider gives null or no rows so callers
        // always receive a cursor.
        MatrixCursor mc = new MatrixCursor(ContactQueries.FilterResult.PROJECTION, 1);
        try (Cursor c = resolver.query(ContactQueries.AllContacts.CONTENT_URI, PROJECTION,
                SELECTION, null, SORTORDER)) {
            if (c == null || !c.moveToFirst()) {

                return mc;
            }

            mc = new MatrixCursor(ContactQueries.FilterResult.PROJECTION, c.getCount());
            do {
                // AllContacts columns used: 0 id, 2 display name, 3 photo URI, 4 photo id; matched
                // data and its label stay empty because nothing was searched.
                final int id = c.getInt(0);
                String[] arr = getNames(c.getString(2));
                String firstName = arr[0];
                String lastName = arr[1];

                mc.newRow().add(id).add(firstName).add(lastName).add("")
                        .add("").add(c.getString(3)).add(c.getInt(4));
            } while (c.moveToNext());
        } catch (Exception ee) {
            // A failure partway through returns the rows copied so far.
            Log.w(TAG, "Contacts exception non fatal " + ee.getMessage());
        }
        return mc;

    }

    @Override
    @NonNull
    @SuppressLint("UseSparseArrays")
    protected Cursor provideFilteredDataSet(@NonNull ContentResolver resolver, @NonNull String query) {
        final String selection;

        if (Controllers.get().settings.getBool(ESetting.ShowAllContacts)) {
            selection = ContactQueries.Filter.SELECTION_NO_GROUP;
        } else {
            selection = ContactQueries.Filter.SELECTION;
        }

        // Each of the four placeholders gets the query followed by %, so "jo" becomes "jo%".
        final String[] selectionArgs = new String[] {
                query + "%",
                query + "%",
                query + "%",
                query + "%"
        };

        final String SORTORDER = ContactDataProvider.getSortOrderQuery();

        // Maps contact id to the softphone entries in the local database that match the query;
        // empty when no context is available.
        Map<String, List<String>> softphonePairs;

        if (getContext() == null) {
            softphonePairs = new HashMap<>();
        } else {
            softphonePairs = ContactsDB.get(getContext()).getIdSoftphonePairForQuery(query);
        }

        // Per contact: whether its softphone rows were already written during the provider pass;
        // all start false.
        Map<String, Boolean> softphoneQueried = new HashMap<>();

        for (Map.Entry<String, List<String>> entry : softphonePairs.entrySet()) {
            softphoneQueried.put(entry.getKey(), false);
        }
        // Stays null when the provider query fails or returns no rows.
        MatrixCursor mc = null;
        try (Cursor c = resolver.query(ContactQueries.Filter.URI, ContactQueries.Filter.PROJECTION, selection,
                selectionArgs, SORTORDER)) {

            if (c != null && c.moveToFirst()) {
                mc = new MatrixCursor(ContactQueries.FilterResult.PROJECTION, c.getCount());

                // Ids that already have at least one row in the result.
                Set<String> foundNames = new HashSet<>();

                do {
                    String id = c.getString(0);
                    String column3 = c.getString(3);
                    String columnData;
                    // A name row is dropped when its contact already has a row, while other mime
                    // types are always kept. Example: for contact 7, phone then name gives only
                    // the phone row; name then phone gives both.
                    if ("vnd.android.cursor.item/name".equals(column3) && foundNames.contains(id)) {
                        columnData = null;
                    } else {
                        foundNames.add(id);
                        columnData = c.getString(4);
                    }
                    // add the softphone entries stored for this contact
                    List<String> contactSoftphones = softphonePairs.get(id);

                    // A contact's softphone rows are written once, just before its first provider
                    // row, and then marked so its later rows skip this block.
                    if (contactSoftphones != null && !softphoneQueried.get(id)) {
                        for (String softphone : contactSoftphones) {

                            foundNames.add(id);
                            softphoneQueried.put(id, true);
                            fillRow(c, mc, id, SOFTPHONE_MIMETYPE, softphone);
                        }
                    }

                    if (columnData != null) {
                        fillRow(c, mc, id, column3, columnData);
                    }
                } while (c.moveToNext());
            }

        } catch (Exception e) {
            Log.e(TAG, "Contacts exception", e);
        }

        if (mc == null) {
            // Covers the case where the provider pass produced nothing, so softphone-only contacts
            // can still be added.
            mc = new MatrixCursor(ContactQueries.FilterResult.PROJECTION, softphoneQueried.entrySet().size());
        }

        // Contacts that matched only through a softphone get one row built from their contact
        // record, using just their first softphone entry; no row is added if the lookup returns
        // nothing.
        for (Map.Entry<String, Boolean> softphone : softphoneQueried.entrySet()) {
            if (!softphone.getValue()) {
                String id = softphone.getKey();

                try (Cursor c = ContactDataProvider.getContactRow(id, mContentResolver)) {
                    if (c != null && c.moveToFirst()) {
                        String firstName = c.getString(0);
                        String queryData = softphonePairs.get(id).get(0);
                        String photoUri = c.getString(1);
                        int photoId = c.getInt(2);

                        fillRow(mc, id, SOFTPHONE_MIMETYPE, queryData, firstName, photoUri, photoId);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Contacts exception", e);
                }
            }
        }

        return mc;

    }

    /**
     * Filter columns used here: 1 display name, 2 photo URI, 5 photo id.
     */
    private void fillRow(Cursor source, MatrixCursor dest, String id, String column3, String columnData) {
        String firstName = source.getString(1);
        String photoUri = source.getString(2);
        int photoId = source.getInt(5);

        fillRow(dest, id, column3, columnData, firstName, photoUri, photoId);
    }

    private void fillRow(MatrixCursor dest, String id, String column3, String columnData,
                                String firstName, String photoUri, int photoId) {
        String[] arr = getNames(firstName);
        firstName = arr[0];
        String lastName = arr[1];

        // The label from convertMimetypeForUi, not the raw mime type, is what lands in the query
        // data type column.
        dest.newRow().add(id).add(firstName).add(lastName).add(columnData)
                .add(convertMimetypeForUi(column3)).add(photoUri).add(photoId);
    }

    /**
     * Returns null without a resolver; the caller owns the returned cursor and must close it.
     */
    @Nullable
    static Cursor getContactRow(@NonNull String id, @Nullable ContentResolver resolver) {
        if (resolver == null) {
            return null;
        }

        return resolver.query(ContactsContract.Contacts.CONTENT_URI, CONTACT_ROW_PROJECTION,
                CONTACT_ROW_SELECTION, new String[]{id}, null);
    }

    @NonNull
    @Size(2)
    private String[] getNames(String fullName) {
        // Splits at the first space after trimming: "Ana Maria Lopez" gives "Ana" and "Maria
        // Lopez"; "Cher" gives "Cher" and "".
        fullName = fullName.trim();

        String firstName;
        String lastName;

        int index = fullName.indexOf(" ");

        if (index > 0) {
            firstName = fullName.substring(0, index);
            lastName = fullName.substring(index + 1);
        } else {
            firstName = fullName;
            lastName = "";
        }

        return new String[]{firstName, lastName};
    }

    /**
     * Maps each known mime type to its label, with an empty label for name rows; an unknown type
     * throws in debug mode and otherwise becomes "Unknown".
     */
    private String convertMimetypeForUi(String mimetype) {
        switch (mimetype) {
            case SOFTPHONE_MIMETYPE:
                return "Softphone";
            case "vnd.android.cursor.item/name":
                return "";
            case "vnd.android.cursor.item/phone_v2":
                return "Phone";
            case "vnd.android.cursor.item/sip_address":
                return "Sip Address";
            case "vnd.android.cursor.item/email_v2":
                return "Email";
            default:
                if (ClientConfig.get().isDebugMode()) {
                    throw new RuntimeException("Unknown mimetype: " + mimetype);
                } else {
                    return "Unknown";
                }
        }
    }

    /**
     * Return sort order string instance, based on UI Settings
     */
    @NonNull
    static String getSortOrderQuery() {
        // LastName uses the alternative sort key; any other setting value uses the primary one.
        final String SORTORDER;
        final ContactsSortBy sort = ContactsSortBy.Companion.fromRawIntValue(
                Controllers.get().settings.getInt(ESetting.ContactSortOrder));

        if (sort == ContactsSortBy.LastName) {
            SORTORDER = ContactsContract.Contacts.SORT_KEY_ALTERNATIVE;
        } else {
            SORTORDER = ContactsContract.Contacts.SORT_KEY_PRIMARY;
        }
        return SORTORDER;
    }
}
