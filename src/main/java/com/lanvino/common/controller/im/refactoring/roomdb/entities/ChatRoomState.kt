package com.lanvino.common.controller.im.refactoring.roomdb.entities

/** Whether the user is still in a chat room; stored by name. */
enum class ChatRoomState {
    ACTIVE,
    LEFT
}
