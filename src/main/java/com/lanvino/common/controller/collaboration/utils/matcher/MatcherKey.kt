package com.lanvino.common.controller.collaboration.utils.matcher

/** What a participant is looked up by: the XMPP address and, for SIP, the number. */
data class MatcherKey(var xmppJid: String? = null, var sipNumber: String? = null)
