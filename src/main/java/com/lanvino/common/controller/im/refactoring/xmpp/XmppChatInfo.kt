package com.lanvino.common.controller.im.refactoring.xmpp

import com.counterpath.sdk.XmppAccount

/**
 * One 1:1 XMPP chat as seen from one account; as a data class it compares and hashes on the
 * remote address and the account together (a key of the composing pipelines).
 */
data class XmppChatInfo(val remoteAddress: String, val account: XmppAccount)
