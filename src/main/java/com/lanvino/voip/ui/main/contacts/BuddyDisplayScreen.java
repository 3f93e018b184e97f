package com.lanvino.voip.ui.main.contacts;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.voip.R;

/** A buddy's details ("KEY_BUDDY_ID"): name, address and presence note, shown as a contact's. */
@Layout(R.layout.contact_display_screen)
public class BuddyDisplayScreen extends ContactDisplayScreen {

    @Override
    public String getTitle() {
        return getString(R.string.tBuddyDetails);
    }
}
