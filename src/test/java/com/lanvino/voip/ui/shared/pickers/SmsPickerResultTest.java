package com.lanvino.voip.ui.shared.pickers;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Bundle;
import android.os.Parcel;

import com.lanvino.common.controller.contacts.local.data.PhoneNumber;
import com.lanvino.common.uiframework.presenters.PresenterManager;
import com.lanvino.common.util.t9.ContactDataItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

/** The SMS picker's numbers reach the conversation screens in the form they read them (a PhoneNumber list). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SmsPickerResultTest {
    @Test
    public void pickedNumbersArriveAsPhoneNumbers() {
        PresenterManager.get(RuntimeEnvironment.getApplication());
        ContactDataItem typed = ContactDataItem.createBuilder().setQueryData("+1 (555) 010-2000").build();
        ContactDataItem again = ContactDataItem.createBuilder().setQueryData("+15550102000").build();
        Bundle result = (Bundle) new SmsPickerPresenter().processDataInBackground(Arrays.asList(typed, again));

        // the screen hands the bundle over to another screen, so it goes through a parcel
        Parcel parcel = Parcel.obtain();
        result.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle received = Bundle.CREATOR.createFromParcel(parcel);
        received.setClassLoader(PhoneNumber.class.getClassLoader());

        ArrayList<PhoneNumber> numbers = received.getParcelableArrayList(SmsPickerScreen.SELECTED_NUMBERS);
        assertEquals(1, numbers.size()); // the same number typed twice is picked once
        assertEquals("+15550102000", numbers.get(0).getNumber());
        assertEquals(1, received.getStringArrayList(SmsPickerScreen.SELECTED_CONTACT_IDS).size());
    }
}
