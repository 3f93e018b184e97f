/*
 * Edit presenter that, when the arguments carry a true BROAD_WORKS_ACTIVE flag, builds the contact
 * to add from a directory list row instead of using the base add flow. actionAdd reads the row
 * position sent by the list presenter and converts that data-provider item into mContact. It then
 * refreshes the photo and copies the contact's phones, or dismisses the screen if no contact was
 * found.
 */
package com.lanvino.voip.ui.main.contacts.broadworks;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.contacts.bw.BWContactDataConversion;
import com.lanvino.common.controller.contacts.bw.BWContactDataObject;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter;

public class BroadWorksContactEditPresenter extends ContactEditPresenter
{
	private static final String TAG = "BroadWorksContactEditPresenter";
	private boolean mBroadWorksActive;

	public boolean isBroadWorksActive() {
		return mBroadWorksActive;
	}

	@Override
	protected boolean validateBundle(Bundle bundle) {
		// Accepts either the base arguments or a bundle that holds both the flag and position
		// keys, so a directory launch passes even when the base check fails.
		return super.validateBundle(bundle) || (bundle != null && bundle.containsKey("BROAD_WORKS_ACTIVE") && bundle.containsKey("ITEM_POSITION"));
	}

	@Override
	protected void actionAdd(@NonNull Bundle arguments) {
		mBroadWorksActive = arguments.getBoolean("BROAD_WORKS_ACTIVE", false);

		if(mBroadWorksActive)
		{
			setTitle(getString(R.string.tAddContact));

			// A position of -1 marks a missing row, and mContact keeps whatever value it already
			// had; the null check below then decides whether editing can go on.
			int position = arguments.getInt("ITEM_POSITION", -1);

			if(position != -1)
				mContact = BWContactDataConversion.getContact((BWContactDataObject) mControllers.broadworksContacts.getDataProvider().getItemAt(position));

			if(mContact != null)
			{
				updateContactPhoto();
				clonePhonesFromContact();
			}
			else
			{
				Utils.crashInDebug(TAG, "How did you get a invalid contact?");
				// With no contact to edit, CONTACT_DISMISSED_UP is fired instead of filling in the
				// photo and phones.
				firePresenterEvent(Events.CONTACT_DISMISSED_UP);
			}
		}
		else
		{
			super.actionAdd(arguments);
		}
	}
}
