package com.lanvino.voip.ui.shared.pickers;

import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.contacts.local.data.PhoneNumber;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.uireusable.dataprovider.SmsRecipientsDataProvider;
import com.lanvino.common.util.t9.ContactDataItem;
import com.lanvino.common.util.Validator;
import com.lanvino.voip.ui.shared.pickers.generic.AbstractAdvancedPickerPresenter;
import com.seraphim.chips.ChipEntry;

import java.util.ArrayList;
import java.util.List;

/** SMS recipient picker: contact numbers and typed numbers; the result lists the chosen contacts' ids and the numbers. */
public class SmsPickerPresenter extends AbstractAdvancedPickerPresenter<ContactDataItem> {

    @Override
    protected IFilterableDataProvider<ContactDataItem> createDataProvider() {
        return new SmsRecipientsDataProvider(getContext());
    }

    /** An entry can take an SMS when its number is a phone number. */
    public boolean validateEntry(ChipEntry entry) {
        return entry instanceof ContactDataItem && Validator.isValidPhoneNumber(((ContactDataItem) entry).getQueryData());
    }

    @Override
    protected Object processDataInBackground(@NonNull List<ContactDataItem> items) {
        ArrayList<String> contactIds = new ArrayList<>();
        ArrayList<String> numbers = new ArrayList<>();
        ArrayList<PhoneNumber> phoneNumbers = new ArrayList<>();
        for (ContactDataItem item : items) {
            String number = Validator.getSanitizedPhoneNumber(item.getQueryData());
            if (TextUtils.isEmpty(number) || numbers.contains(number)) {
                continue;
            }
            numbers.add(number);
            phoneNumbers.add(new PhoneNumber(number, Phone.TYPE_OTHER, null));
            // typed numbers carry no contact id; the list stays parallel to the numbers
            contactIds.add(item.getUniqueIdentifier() != null ? item.getUniqueIdentifier() : "");
        }
        Bundle data = new Bundle();
        data.putStringArrayList(SmsPickerScreen.SELECTED_CONTACT_IDS, contactIds);
        data.putParcelableArrayList(SmsPickerScreen.SELECTED_NUMBERS, phoneNumbers);
        return data;
    }
}
