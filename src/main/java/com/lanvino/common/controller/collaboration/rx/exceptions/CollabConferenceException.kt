/*
 * Carries the account and conference ids of a failed request and puts both in front of the
 * message, so account 2, conference 7 and a cause message of "timeout" give "Conference 7 on
 * account 2: timeout".
 */
package com.lanvino.common.controller.collaboration.rx.exceptions

/** A VCCS conference request failed, for this account and conference. */
class CollabConferenceException : Exception {
    val accountId: Int
    val conferenceId: Int

    constructor(accountId: Int, conferenceId: Int, cause: Exception) : super("Conference $conferenceId on account $accountId: ${cause.message}", cause) {
        this.accountId = accountId
        this.conferenceId = conferenceId
    }

    constructor(accountId: Int, conferenceId: Int, message: String) : super("Conference $conferenceId on account $accountId: $message") {
        this.accountId = accountId
        this.conferenceId = conferenceId
    }
}
