package com.lanvino.voip.ui.main.contacts

import android.graphics.Typeface
import android.widget.TextView

import com.lanvino.common.controller.contacts.ContactsSortBy

object ContactUiHelper {

    /** The name the list is sorted by is shown bold, the other one plain. */
    fun signifySortOrderWithTypeface(firstName: TextView, lastName: TextView, sortBy: ContactsSortBy) {
        val firstBold = sortBy == ContactsSortBy.FirstName
        firstName.setTypeface(Typeface.create(firstName.typeface, if (firstBold) Typeface.BOLD else Typeface.NORMAL))
        lastName.setTypeface(Typeface.create(lastName.typeface, if (firstBold) Typeface.NORMAL else Typeface.BOLD))
    }
}
