package com.lanvino.common.controller.im.refactoring.chatroom

import com.lanvino.common.controller.im.ImpsUtils
import com.counterpath.sdk.XmppAccount

/**
 * Builds username@domain, with the domain first passed through removePortFromDomain.
 */
fun XmppAccount.getUserAtDomain(): String {
    return settings.username + "@" + ImpsUtils.removePortFromDomain(settings.domain)
}
