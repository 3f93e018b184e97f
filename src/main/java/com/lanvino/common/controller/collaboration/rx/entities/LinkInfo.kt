package com.lanvino.common.controller.collaboration.rx.entities

/** The parts of a conference link. */
data class LinkInfo(
        val original: String,
        val webSocketUrl: String,
        val serverName: String,
        val portNumber: Int,
        val groupName: String,
        val conferenceCode: String)
