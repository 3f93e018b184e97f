/*
 * Converts CallType to and from its ordinal for Room; reading a stored value outside the enum's
 * range throws ArrayIndexOutOfBoundsException.
 */
package com.lanvino.common.controller.calllog.db.convertors

import android.arch.persistence.room.TypeConverter
import com.lanvino.common.controller.calllog.db.CallType

/**
 * Stores a CallType as its ordinal.
 */
class CallTypeConverter {

    @TypeConverter
    fun fromCallType(callType: CallType): Int = callType.ordinal

    @TypeConverter
    fun toCallType(value: Int): CallType = CallType.values()[value]
}
