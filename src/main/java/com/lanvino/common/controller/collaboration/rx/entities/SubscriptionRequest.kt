package com.lanvino.common.controller.collaboration.rx.entities

/** What is sent to subscribe to a conference on a VCCS account. */
data class SubscriptionRequest(
        val accountId: Int,
        val pin: String?,
        val capabilities: Int,
        val appId: String,
        val pinCode: String,
        val bridgeSip: String?,
        val subscriptionCode: String,
        val sipAddress: String,
        val participantType: Int,
        val deviceAppId: Int,
        val languageTag: String?)
