package com.lanvino.common.controller.calllog.db

/**
 * Kind of a call-log entry. The stored value is the ordinal (see CallTypeConverter), so new
 * constants go at the end.
 */
enum class CallType {
    INCOMING,
    OUTGOING,
    MISSED,
    CONFERENCE,
    VOICE_MAIL
}
