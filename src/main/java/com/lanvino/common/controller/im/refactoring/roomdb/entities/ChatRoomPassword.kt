package com.lanvino.common.controller.im.refactoring.roomdb.entities

// wrapper so the type converter can store the password encrypted
data class ChatRoomPassword(
    val plainPassword: String
)
