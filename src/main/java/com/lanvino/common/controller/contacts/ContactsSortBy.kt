package com.lanvino.common.controller.contacts

/** Contact list order, stored as its raw value in ESetting.ContactSortOrder. */
enum class ContactsSortBy(val rawValue: Int) {
    FirstName(0),
    LastName(1);

    companion object {
        /** Unknown values give FirstName, the setting's default. */
        fun fromRawIntValue(value: Int): ContactsSortBy = values().firstOrNull { it.rawValue == value } ?: FirstName
    }
}
