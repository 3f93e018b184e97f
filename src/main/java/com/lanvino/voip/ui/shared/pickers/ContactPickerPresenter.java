/*
 * Builds the device-contact list for the picker and turns a submitted selection into its result.
 * The data provider made here feeds the list. The chosen items are passed to
 * processDataInBackground, which returns an ArrayList of ids, the type that
 * PersonPickerScreen.onDataProcessed casts the processed data back to.
 */
package com.lanvino.voip.ui.shared.pickers;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.uireusable.dataprovider.ContactDataProvider;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.util.t9.ContactDataItem;
import com.lanvino.voip.ui.shared.pickers.generic.AbstractAdvancedPickerPresenter;

import java.util.ArrayList;
import java.util.List;

/** Device contacts picker: the result lists the chosen contacts' ids, each once. */
public class ContactPickerPresenter extends AbstractAdvancedPickerPresenter<ContactDataItem> {

    @Override
    protected IFilterableDataProvider<ContactDataItem> createDataProvider() {
        return new ContactDataProvider(getContext());
    }

    @Override
    protected Object processDataInBackground(@NonNull List<ContactDataItem> items) {
        ArrayList<String> contactIds = new ArrayList<>();
        for (ContactDataItem item : items) {
            String id = item.getUniqueIdentifier();
            // Skips items whose id is null or empty and keeps only the first of any repeated id,
            // so a selection with ids [a, "", a, b] gives [a, b]. Because contains scans the list,
            // the loop grows quadratically with the size of the selection.
            if (!TextUtils.isEmpty(id) && !contactIds.contains(id)) {
                contactIds.add(id);
            }
        }
        return contactIds;
    }
}
