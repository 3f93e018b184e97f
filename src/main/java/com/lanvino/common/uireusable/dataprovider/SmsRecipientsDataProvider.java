/*
 * Builds the SMS recipient list as a MatrixCursor. Contact rows come from the SMS contacts query,
 * each preceded by softphone rows taken from the local ContactsDB. Contacts that have softphones
 * but were not reached through that query are added at the end. The full and filtered data sets
 * follow the same order of steps: load an id-to-softphones map, seed a processed flag of false per
 * id, walk the contacts cursor writing softphones once per id, collect more ids from the Data
 * table, then let processContactsWithSoftphoneOnly emit the still-unflagged ids.
 * constructDataObject reads rows back by fixed column positions, so every row added here keeps the
 * order id, name, image uri, type, data.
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
import android.text.TextUtils;

import com.lanvino.common.R;
import com.lanvino.common.controller.contacts.local.data.ContactsDB;
import com.lanvino.common.controller.contacts.local.provider.ContactQueries;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.t9.ContactDataItem;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class SmsRecipientsDataProvider extends AbstractFilterableCursorDataProvider<ContactDataItem>
{
	
    private static final String TAG = "SmsRecipientsDataProvider";

    @NonNull
    private ContactsDB mContactsDB;

    /**
     * Written into the type column (index 3) of softphone rows, so they can be told apart from
     * rows copied from the contacts query.
     */
    public static final int SOFTPHONE_TYPE = -1;
    /**
     * Marks the synthetic "send to" row for a typed number; that row has an empty id and an empty
     * image uri.
     */
    public static final int NON_CONTACT_TYPE = -2;

    /**
     * Resolved once in the constructor and prefixed to the typed digits in the send-to row.
     */
    private final String mSendToLabel;

    public SmsRecipientsDataProvider(Context ctx)
    {
        super(ctx);
        mContactsDB = ContactsDB.get(ctx);
        mSendToLabel = ctx.getString(R.string.tSendTo);
    }

    @NonNull
    @Override
    protected ContactDataItem constructDataObject(@NonNull Cursor cursor, int position)
    {
        // Moves to the requested row before reading. Column 4 is the number or softphone and
        // column 3 its type, matching the order in which the newRow calls add values.
        cursor.moveToPosition(position);
        
        return ContactDataItem.createBuilder()
                .setId(cursor.getString(0))
                .setFirstName(cursor.getString(1))
                .setQueryData(cursor.getString(4))
                .setQueryDataType(cursor.getString(3))
                .setImageUri(cursor.getString(2))
                .build();
    }

    @SuppressLint("UseSparseArrays")
	@NonNull
    @Override
    protected Cursor provideFullDataSet(@NonNull ContentResolver cr)
    {
        long t = System.currentTimeMillis();
        long t1 = System.currentTimeMillis();

        // Starts as an empty cursor so a failed or empty contacts query still returns a non-null
        // result; it is replaced by a pre-sized cursor when the query has rows.
        MatrixCursor softphoneOutputCursor = new MatrixCursor(ContactQueries.Sms.PROJECTION);

        // Passes an empty query, where provideFilteredDataSet passes the user's text.
        Map<String, List<String>> softphonesMap = mContactsDB.getIdSoftphonePairForQuery("");
        // Each id starts unflagged. addSoftphones sets the flag to true once it has written that
        // id's softphones, and ids still false at the end are handled by
        // processContactsWithSoftphoneOnly.
        Map<String, Boolean> processedSoftphonesMap = new HashMap<>();
        for (Entry<String, List<String>> entry : softphonesMap.entrySet()) {
        	processedSoftphonesMap.put(entry.getKey(), false);
        }

        Log.d(TAG, "provideFullDataSet: softphones query time: " + (System.currentTimeMillis() - t1));
        t1 = System.currentTimeMillis();

        try (final Cursor cursor = cr.query(ContactQueries.Sms.URI,
                ContactQueries.Sms.PROJECTION,
                null,
                null,
                ContactDataProvider.getSortOrderQuery()))
        {
            Log.d(TAG, "provideFullDataSet: cursor1 query time: " + (System.currentTimeMillis() - t1));
            t1 = System.currentTimeMillis();
            if (cursor != null && cursor.moveToFirst())
            {
        		softphoneOutputCursor = new MatrixCursor(ContactQueries.Sms.PROJECTION, cursor.getCount());
                do
                {
                	String id = cursor.getString(0);
                	// Softphone rows go before the contact's own row. A contact returned on two
                	// rows with softphones [a, b] yields a, b and the first row, then only the
                	// second row, because the flag is already true.
                	addSoftphones(softphoneOutputCursor, cursor, processedSoftphonesMap, id, softphonesMap.get(id));
                    softphoneOutputCursor.newRow().add(cursor.getString(0)).add(cursor.getString(1)).add(cursor.getString(2)).add(cursor.getString(3)).add(cursor.getString(4));
                } while (cursor.moveToNext());
            }
            Log.d(TAG, "provideFullDataSet: cursor1 process time: " + (System.currentTimeMillis() - t1));
            t1 = System.currentTimeMillis();

        } catch (Exception e)
        {
            Log.e(TAG, "Contacts exception", e);
        }

        // Collects ids of named contacts with no phone number and marks them unprocessed.
        // processContactsWithSoftphoneOnly later skips any of them that have no entry in
        // softphonesMap.
        try (final Cursor cursor = cr.query(
                ContactsContract.Data.CONTENT_URI,
                new String[] { ContactsContract.Data.CONTACT_ID},
                String.format("%s <> '' AND %s = 0", ContactsContract.Data.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER),
                null,
                ContactDataProvider.getSortOrderQuery()))
        {
            Log.d(TAG, "provideFullDataSet: cursor2 query time: " + (System.currentTimeMillis() - t1));
            t1 = System.currentTimeMillis();
            if (cursor != null && cursor.moveToFirst())
            {
                do
                {
                    processedSoftphonesMap.put(cursor.getString(0), false);
                } while (cursor.moveToNext());
            }
            Log.d(TAG, "provideFullDataSet: cursor2 process time: " + (System.currentTimeMillis() - t1));

        } catch (Exception e)
        {
            Log.e(TAG, "Contacts exception", e);
        }

        // Runs after both queries, so rows for contacts that only have softphones come after all
        // rows from the contacts query.
        processContactsWithSoftphoneOnly(processedSoftphonesMap, softphonesMap, softphoneOutputCursor);
        Log.d(TAG, "provideFullDataSet: total time: " + (System.currentTimeMillis() - t));
        return softphoneOutputCursor;
    }

    @SuppressLint("UseSparseArrays")
	@NonNull
    @Override
    protected Cursor provideFilteredDataSet(@NonNull ContentResolver cr, @NonNull String query)
    {
        long t = System.currentTimeMillis();
        long t1 = System.currentTimeMillis();
        Map<String, List<String>> softphonesMap = mContactsDB.getIdSoftphonePairForQuery(query);
        Map<String, Boolean> processedSoftphonesMap = new HashMap<>();
        for (Entry<String, List<String>> entry : softphonesMap.entrySet()) {
        	processedSoftphonesMap.put(entry.getKey(), false);
        }

        Log.d(TAG, "provideFilteredDataSet: softphones query time: " + (System.currentTimeMillis() - t1));

        // Left null here, unlike the full data set, so the send-to row is added exactly once:
        // inside the try when the query has rows, or below when it does not.
        MatrixCursor softphoneOutputCursor = null;
        t1 = System.currentTimeMillis();

        try (final Cursor cursor = cr.query(ContactQueries.Sms.URI,
                ContactQueries.Sms.PROJECTION,
                ContactQueries.Sms.SELECTION,
                new String[] { query + '%', query + '%' },
                ContactDataProvider.getSortOrderQuery()))
        {
            Log.d(TAG, "provideFilteredDataSet: cursor1 query time: " + (System.currentTimeMillis() - t1));
            t1 = System.currentTimeMillis();
            if (cursor != null && cursor.moveToFirst())
            {
            	softphoneOutputCursor = new MatrixCursor(ContactQueries.Sms.PROJECTION, cursor.getCount());

            	// The send-to row is placed before every contact row.
            	addSendToRow(softphoneOutputCursor, query);
            	
            	// Fetches softphones for every id the query returned, so a contact matched only by
            	// name still gets its softphones. Those ids are then flagged false.
            	Map<String, List<String>> idSoftphonePairForIds = mContactsDB.getIdSoftphonePairForIds(extractIds(cursor));
            	for (Entry<String, List<String>> entry : idSoftphonePairForIds.entrySet()) {
					processedSoftphonesMap.put(entry.getKey(), false);
				}
                do
                {
                	String id = cursor.getString(0);
                	List<String> softphones = softphonesMap.get(id);
                	// The query-matched map is tried first. If it has softphones for this id, the
                	// flag turns true and the second call below writes nothing, so the by-id list
                	// is used only when the first map has no entry.
                	addSoftphones(softphoneOutputCursor, cursor, processedSoftphonesMap, id, softphones);
                	softphones = idSoftphonePairForIds.get(id);
                	addSoftphones(softphoneOutputCursor, cursor, processedSoftphonesMap, id, softphones);
                	
                    softphoneOutputCursor.newRow().add(cursor.getString(0)).add(cursor.getString(1)).add(cursor.getString(2)).add(cursor.getString(3)).add(cursor.getString(4));
                } while (cursor.moveToNext());
            }
            Log.d(TAG, "provideFilteredDataSet: cursor1 process time: " + (System.currentTimeMillis() - t1));
            t1 = System.currentTimeMillis();

        } catch (Exception e)
        {
            Log.e(TAG, "Contacts exception", e);
        }

        // For named contacts with no phone number whose name matches the prefix, looks up
        // softphones one id at a time. Matches are merged into softphonesMap so that
        // processContactsWithSoftphoneOnly can find them; ids with no softphones are not flagged.
        try (final Cursor cursor = cr.query(
                ContactsContract.Data.CONTENT_URI,
                new String[] { ContactsContract.Data.CONTACT_ID },
                String.format("%s LIKE ? AND %s = 0",
                        ContactsContract.Data.DISPLAY_NAME,
                        ContactsContract.Contacts.HAS_PHONE_NUMBER),
                new String[] { query + '%' },
                ContactDataProvider.getSortOrderQuery()))
        {
            Log.d(TAG, "provideFilteredDataSet: cursor2 query time: " + (System.currentTimeMillis() - t1));
            t1 = System.currentTimeMillis();
            if (cursor != null && cursor.moveToFirst())
            {
                do
                {
                    String id = cursor.getString(0);
                    Map<String, List<String>> map = mContactsDB.getIdSoftphonePairForIds(new HashSet<>(Collections.singletonList(id)));
                    if(!map.isEmpty()){
                      softphonesMap.putAll(map);
                      processedSoftphonesMap.put(id, false);
                    }

                } while (cursor.moveToNext());
            }
            Log.d(TAG, "provideFilteredDataSet: cursor2 process time: " + (System.currentTimeMillis() - t1));

        } catch (Exception e)
        {
            Log.e(TAG, "Contacts exception", e);
        }

        // Reached when the contacts query returned no rows or threw, so a typed number can still
        // be offered.
        if (softphoneOutputCursor == null) {
        	softphoneOutputCursor = new MatrixCursor(ContactQueries.Sms.PROJECTION);
        	addSendToRow(softphoneOutputCursor, query);
        }
        processContactsWithSoftphoneOnly(processedSoftphonesMap, softphonesMap, softphoneOutputCursor);
        Log.d(TAG, "provideFilteredDataSet: total time: " + (System.currentTimeMillis() - t));
        return softphoneOutputCursor;
    }

    /**
     * Reads name and photo uri through getContactRow, because these ids have no current row in any
     * contacts cursor. Ids with no softphones entry, or with no contact row, produce nothing.
     */
    private void processContactsWithSoftphoneOnly(@NonNull Map<String, Boolean> processedSoftphonesMap, @NonNull Map<String, List<String>> softphonesMap, @NonNull MatrixCursor cursor)
    {
    	long t = System.currentTimeMillis();
    	// Contacts whose softphones have not been added yet get a single softphone row
    	for (Entry<String, Boolean> entrySet : processedSoftphonesMap.entrySet()) 
		{
			if (!entrySet.getValue()) {
				String id = entrySet.getKey();
				
				List<String> softphones = softphonesMap.get(id);
				if (softphones == null) continue;
				
				// Each lookup is wrapped on its own, so one failing contact is logged and the loop
				// continues.
				try (final Cursor cursorContact = ContactDataProvider.getContactRow(id, mContentResolver))
				{
					if (cursorContact != null && cursorContact.moveToFirst())
					{
						String contactName = cursorContact.getString(0);
						String uri = cursorContact.getString(1);
						// Only the first softphone is used here, while addSoftphones writes one
						// row per softphone.
						String softphone = softphones.get(0);
	
						cursor.newRow().add(id).add(contactName).add(uri).add(SOFTPHONE_TYPE).add(softphone);
					}
				} catch (Exception e)
				{
					Log.e(TAG, "Contacts exception", e);
				}
			}
		}
        Log.d(TAG, "processContactsWithSoftphoneOnly: total time: " + (System.currentTimeMillis() - t));
    }

	/**
	 * Copies the name and image uri from the cursor's current row into one row per softphone.
	 * Nothing is written if the id has no flag entry, its flag is already true, or the list is
	 * null.
	 */
	private void addSoftphones(@NonNull MatrixCursor softphoneOutputCursor, @NonNull Cursor cursor, @NonNull Map<String, Boolean> processedSoftphonesMap, String id,
			@Nullable List<String> softphones) {
		// The containsKey check comes before get so that unboxing a missing key cannot throw.
		if (softphones != null && processedSoftphonesMap.containsKey(id) && !processedSoftphonesMap.get(id)) {
			processedSoftphonesMap.put(id, true);
			int size = softphones.size();
			for (int i = 0; i < size; i++) {
				softphoneOutputCursor.newRow().add(id).add(cursor.getString(1)).add(cursor.getString(2))
						.add(SOFTPHONE_TYPE).add(softphones.get(i));
			}
		}
	}

	@NonNull
	private Set<String> extractIds(@NonNull final Cursor cursor) {
		// The do-while reads before moving, so the cursor must have at least one row; the caller
		// only calls this after moveToFirst succeeded. The original position is restored so that
		// the caller's loop still starts from its current row.
		final Set<String> ids = new HashSet<>(cursor.getCount());
		int position = cursor.getPosition();
		cursor.moveToFirst();
        do
        {
        	ids.add(cursor.getString(0));
        }
        while (cursor.moveToNext());
		cursor.moveToPosition(position);
		return ids;
	}

	private void addSendToRow(@NonNull MatrixCursor cursor, @NonNull String query) {
		// The row is added only when the query is more than two characters long and all digits.
		// For example, "555" adds a row, while "55" and "55a" do not. The raw query goes into the
		// data column as the number to send to.
		if (query.length() > 2 && TextUtils.isDigitsOnly(query)) {
			cursor.newRow().add("").add(mSendToLabel + " " + query).add("").add(NON_CONTACT_TYPE).add(query);
		}
	}
}
