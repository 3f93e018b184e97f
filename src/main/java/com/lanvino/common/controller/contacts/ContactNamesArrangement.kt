package com.lanvino.common.controller.contacts

/** Which name a contact row shows first, stored as its raw value in ESetting.ContactDisplayOrder. */
enum class ContactNamesArrangement(val rawValue: Int) {
    FirstNameThenLastName(0),
    LastNameThenFirstName(1);

    companion object {
        /** Unknown values give FirstNameThenLastName, the setting's default. */
        fun fromRawIntValue(value: Int): ContactNamesArrangement =
            values().firstOrNull { it.rawValue == value } ?: FirstNameThenLastName
    }
}
