package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.contacts.ContactsSortBy

/**
 * Orders buddies by the name the sort setting names, case-insensitively: "first last" for
 * FirstName, "last,first" for LastName; the present name alone when the other is empty, and the
 * display name when both are.
 */
class BuddyComparator(private val sortBy: ContactsSortBy) : Comparator<Buddy> {

    override fun compare(a: Buddy, b: Buddy): Int = sortName(a).compareTo(sortName(b), ignoreCase = true)

    private fun sortName(buddy: Buddy): String {
        val first = buddy.firstName.orEmpty()
        val last = buddy.lastName.orEmpty()
        val name = if (sortBy == ContactsSortBy.FirstName) {
            if (first.isEmpty()) last else "$first $last"
        } else {
            if (last.isEmpty()) first else "$last,$first"
        }
        return if (name.isEmpty()) buddy.displayName.orEmpty() else name
    }
}
