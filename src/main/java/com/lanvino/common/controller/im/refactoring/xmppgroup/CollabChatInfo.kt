/*
 * Immutable key naming a collaboration room, its user name and XMPP account.
 */
package com.lanvino.common.controller.im.refactoring.xmppgroup

import com.counterpath.sdk.XmppAccount

data class CollabChatInfo(val roomId: String, val username: String, val account: XmppAccount)
