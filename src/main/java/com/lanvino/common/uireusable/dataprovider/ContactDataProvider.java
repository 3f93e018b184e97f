/*
 * Supplies contact rows to a filterable, cursor-backed list. The full set comes from one
 * aggregated contacts query. A filtered set merges a prefix-matched data query with softphone
 * numbers read from a local database. Both paths copy rows into a MatrixCursor with the
 * FilterResult projection, whose seven columns constructDataObject reads back by index into
 * ContactDataItem objects. The ShowAllContacts and ContactSortOrder settings are read on every
 * query, so a change applies at the next load.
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
import com.lanvino.common.util.Log;
import com.lanvino.common.util.t9.ContactDataItem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactDataProvider extends AbstractFilterableCursorDataProvider<ContactDataItem>
{
	private static final String TAG = "ContactDataProvider";
    /**
     * Marker written into the mimetype column for rows built from the local softphone table;
     * convertMimetypeForUi turns it into the label Softphone.
     */
    private static final String SOFTPHONE_MIMETYPE = "";

    /**
     * Column order here sets the indexes callers of getContactRow read: 0 display name, 1 photo
     * URI, 2 photo id.
     */
    private static final String[] CONTACT_ROW_PROJECTION = {
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.PHOTO_URI,
            ContactsContract.Contacts.PHOTO_ID
    };
    private static final String CONTACT_ROW_SELECTION = String.format("%s = ?",
            ContactsContract.Contacts._ID);

	public ContactDataProvider(Context context)
	{
		super(context);
	}

    /**
     * Looks up one aggregated contact by id through a bound selection argument and returns null
     * when no resolver is given; the caller must close the returned cursor.
     */
    @Nullable
    static Cursor getContactRow(@NonNull String contactId, @Nullable ContentResolver contentResolver)
    {
        if (contentResolver == null)
        {
            return null;
        }
        return contentResolver.query(ContactsContract.Contacts.CONTENT_URI,
                CONTACT_ROW_PROJECTION, CONTACT_ROW_SELECTION, new String[] {contactId}, null);
    }

    /**
     * Maps the ContactSortOrder setting to a provider sort column: LastName sorts on sort_key_alt,
     * and any other value sorts on sort_key.
     */
    @NonNull
    static String getSortOrderQuery() {
        ContactsSortBy contactsSortBy = ContactsSortBy.Companion.fromRawIntValue(
                Controllers.get().settings.getInt(ESetting.ContactSortOrder));
        if (contactsSortBy == ContactsSortBy.LastName) {
            return "sort_key_alt";
        }
        return "sort_key";
    }

	@NonNull
	@Override
	protected ContactDataItem constructDataObject(@NonNull Cursor cursor, int position)
	{
		// Reads columns by index in the order fillRow and provideFullDataSet write them: id, first
		// name, last name, query data, type label, image URI and image id.
		cursor.moveToPosition(position);

		return ContactDataItem.createBuilder()
				.setId(cursor.getString(0))
				.setFirstName(cursor.getString(1))
				.setLastName(cursor.getString(2))
				.setQueryData(cursor.getString(3))
				.setQueryDataType(cursor.getString(4))
				.setImageUri(cursor.getString(5))
                .setImageId(cursor.getInt(6))
				.build();
	}

	@SuppressLint("Recycle")
	@NonNull
	@Override
	protected Cursor provideFullDataSet(@NonNull ContentResolver contentResolver)
	{
		Cursor aggregatedContactCursor = null;
		// Empty result, returned as is when the query finds no rows or throws before the sized
		// cursor below is built.
		MatrixCursor result = new MatrixCursor(ContactQueries.FilterResult.PROJECTION, 1);

        String[] contactsProjection = ContactQueries.AllContacts.PROJECTION;
        // Without ShowAllContacts only contacts in a visible group are listed; contacts with an
        // empty display name are excluded either way.
        String contactsSelection = Controllers.get().settings.getBool(ESetting.ShowAllContacts) ?
                "display_name <> ''" : "display_name <> '' AND in_visible_group = 1";
        String sortOrder = getSortOrderQuery();
        try
		{
            aggregatedContactCursor = contentResolver.query(ContactQueries.AllContacts.CONTENT_URI,
                    contactsProjection, contactsSelection, null, sortOrder);

			if (aggregatedContactCursor != null)
			{
				if (!aggregatedContactCursor.moveToFirst())
                {
					return result;
				}

                // Sized to the row count so the MatrixCursor need not grow while the rows are
                // copied.
                result = new MatrixCursor(ContactQueries.FilterResult.PROJECTION,
                        aggregatedContactCursor.getCount());

				do
				{
					// Column 2 is read as the display name, and columns 3 and 4 feed the image URI
					// and image id of the result row.
					String name = aggregatedContactCursor.getString(2);
					String[] splitNames = getNames(name);

                    // The marker fills both the query data and the mimetype column, and no label
                    // conversion happens here, unlike in fillRow.
                    result.newRow()
							.add(aggregatedContactCursor.getInt(0))
							.add(splitNames[0])
							.add(splitNames[1])
							.add(SOFTPHONE_MIMETYPE)
							.add(SOFTPHONE_MIMETYPE)
                            .add(aggregatedContactCursor.getString(3))
                            .add(aggregatedContactCursor.getInt(4));
                }
				while (aggregatedContactCursor.moveToNext());
			}
            return result;
        }
		catch (Exception e)
		{
            // The failure is only logged; result still holds every row copied before the exception
            // and is returned below.
            Log.w(TAG, "Contacts exception non fatal " + e.getMessage());
        }
        finally {
            // Closing the source is possible because the MatrixCursor keeps its own copy of each
            // row.
            if (aggregatedContactCursor != null) {
                aggregatedContactCursor.close();
            }
        }
        return result;
	}

	@SuppressLint("UseSparseArrays")
	@NonNull
	@Override
	protected Cursor provideFilteredDataSet(@NonNull ContentResolver contentResolver, @NonNull String targetString)
	{
		Cursor filteredContactCursor = null;
        String filterSelection = Controllers.get().settings.getBool(ESetting.ShowAllContacts)
                ? ContactQueries.Filter.SELECTION_NO_GROUP : ContactQueries.Filter.SELECTION;
        // One prefix pattern per placeholder, four in all; for the target "jo" each argument is
        // "jo%".
        String[] selectionArgs = {targetString + "%", targetString + "%", targetString + "%", targetString + "%"};

        String sortOrder = getSortOrderQuery();

        Map<String, List<String>> contactsPhonesMap;
        // Without a context the softphone map stays empty, so only content provider matches
        // appear.
        if (getContext() == null) {
            contactsPhonesMap = new HashMap<>();
        } else {
            contactsPhonesMap = ContactsDB.get(getContext()).getIdSoftphonePairForQuery(targetString);
        }
        // Records, per contact id, whether its softphone numbers were already written beside a
        // provider row; ids still false after the loop get a standalone row at the end.
        Map<String, Boolean> idHandledMap = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : contactsPhonesMap.entrySet()) {
            idHandledMap.put(entry.getKey(), false);
        }

        MatrixCursor filteredContactResultsCursor = null;
        MatrixCursor resultsCursor = null;
        try
		{
            filteredContactCursor = contentResolver.query(ContactQueries.Filter.URI,
					ContactQueries.Filter.PROJECTION,
                    filterSelection, selectionArgs, sortOrder);

			if (filteredContactCursor != null && filteredContactCursor.moveToFirst())
			{
                filteredContactResultsCursor = new MatrixCursor(ContactQueries.FilterResult.PROJECTION,
						filteredContactCursor.getCount());
                Set<String> dataFieldAddedContactIds = new HashSet<>();

				do
				{
					// Filter projection columns used here: 0 contact id, 3 mimetype, 4 matched
					// data value.
					String id = filteredContactCursor.getString(0);

					String mimetype = filteredContactCursor.getString(3);
					String displayedQueryData = null;

					// A contact can match on several data rows. A StructuredName row adds query
					// data only when it is the first row seen for that id, so later name rows add
					// no duplicate entry.
					if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)
							&& dataFieldAddedContactIds.contains(id))
					{
						// skip the display name, because we already got it from the row itself.
					}
					else
					{
						dataFieldAddedContactIds.add(id);
						displayedQueryData = filteredContactCursor.getString(4);
					}

                    List<String> softPhoneNumbers = contactsPhonesMap.get(id);
                    // A contact's softphone numbers are written once, each as its own row, ahead
                    // of the first provider row of that contact.
                    if (softPhoneNumbers != null && !idHandledMap.get(id)) {
                        for (String phoneNumber : softPhoneNumbers) {
                            // Marking the id means any later StructuredName row for this contact
                            // is skipped.
                            dataFieldAddedContactIds.add(id);
                            idHandledMap.put(id, true);

                            fillRow(filteredContactCursor, filteredContactResultsCursor, id,
                                    SOFTPHONE_MIMETYPE, phoneNumber);
                        }
                    }

                    if (displayedQueryData != null) {
                        fillRow(filteredContactCursor, filteredContactResultsCursor, id, mimetype,
                                displayedQueryData);
                    }
                }
				while (filteredContactCursor.moveToNext());
            }
        }
		catch (Exception e)
		{
            Log.e(TAG, "Contacts exception", e);
        }
        finally {
            if (filteredContactCursor != null) {
                filteredContactCursor.close();
            }
        }
        if (filteredContactResultsCursor != null) {
            resultsCursor = filteredContactResultsCursor;
        }
		// With no provider match, a fresh cursor is sized for the contacts whose softphone numbers
		// still need rows.
		if (resultsCursor == null) {
			resultsCursor = new MatrixCursor(ContactQueries.FilterResult.PROJECTION, idHandledMap.entrySet().size());
        }

        // Contacts matched only through the local softphone table get one row from their
        // aggregated contact entry, using only the first number in their list.
        for (Map.Entry<String, Boolean> entry : idHandledMap.entrySet()) {
            if (!entry.getValue()) {
                Cursor contactCursor = null;
                String id = entry.getKey();
                try {
                    contactCursor = getContactRow(id, mContentResolver);
                    if (contactCursor != null) {
                        if (contactCursor.moveToFirst()) {
                            String name = contactCursor.getString(0);
                            fillRow(resultsCursor, id, SOFTPHONE_MIMETYPE, contactsPhonesMap.get(id).get(0),
                                    name, contactCursor.getString(1), contactCursor.getInt(2));
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Contacts exception", e);
                } finally {
                    if (contactCursor != null) {
                        contactCursor.close();
                    }
                }
            }
        }

        return resultsCursor;
	}

    /**
     * Takes the name from column 1, the image URI from column 2 and the image id from column 5 of
     * the Filter row the cursor currently points at.
     */
    private void fillRow(Cursor filteredContactCursor, MatrixCursor filteredContactResultsCursor,
                         String id, String mimetype, String queryData) {
        String name = filteredContactCursor.getString(1);
        String imageUri = filteredContactCursor.getString(2);
        fillRow(filteredContactResultsCursor, id, mimetype, queryData, name, imageUri,
                filteredContactCursor.getInt(5));
    }

    /**
     * Writes one row in FilterResult column order, storing the mimetype as its UI label, which
     * constructDataObject reads back as the query data type.
     */
    private void fillRow(MatrixCursor cursor, String id, String mimetype, String queryData,
                         String name, String imageUri, int imageId) {
        String[] splitNames = getNames(name);
        cursor.newRow()
                .add(id)
                .add(splitNames[0])
                .add(splitNames[1])
                .add(queryData)
                .add(convertMimetypeForUi(mimetype))
                .add(imageUri)
                .add(imageId);
    }

    @NonNull
    @Size(2)
    private String[] getNames(String name)
	{
        // Splits at the first space after trimming: "Ada King Byron" gives "Ada" and "King Byron",
        // and "Ada" gives "Ada" and an empty last name. Trimming means a space cannot sit at index
        // 0, so the check below only rules out a missing space.
        name = name.trim();
        int spaceIndex = name.indexOf(" ");
        String firstName = name;
        String lastName = "";
        if (spaceIndex > 0)
		{
            firstName = name.substring(0, spaceIndex);
            lastName = name.substring(spaceIndex + 1);
        }
        return new String[]{firstName, lastName};
    }

    private String convertMimetypeForUi(String mimetype)
	{
        // A StructuredName match shows no label. Any other unlisted mimetype throws when
        // ClientConfig reports debug mode and shows Unknown otherwise.
        switch (mimetype)
		{
            case SOFTPHONE_MIMETYPE:
                return "Softphone";
            case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                return "Email";
            case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                return "Phone";
            case ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE:
                return "Sip Address";
            case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                return "";
            default:
				if (ClientConfig.get().isDebugMode()) {
					throw new RuntimeException("Unknown mimetype: " + mimetype);
				}
                return "Unknown";
        }
    }
}
