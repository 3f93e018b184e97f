/*
 * Pairs each call quality value with a drawable, a color and a string resource for display. The
 * pairs sit in a fixed lookup table in the companion. findAssets returns the matching entry and
 * falls back to the Unknown assets for any value without a row.
 */
package com.lanvino.voip.ui.call.presenters

import android.support.annotation.ColorRes
import android.support.annotation.DrawableRes
import android.support.annotation.StringRes

import com.lanvino.common.controller.phone.CallQuality
import com.lanvino.common.util.Utils
import com.lanvino.voip.R

class CallQualityUiAssets(
        @DrawableRes val drawable: Int,
        @ColorRes val color: Int,
        @StringRes val label: Int) {

    companion object {
        private const val LOG_TAG = "CallQualityUiAssets"

        /**
         * The map holds one shared instance per quality, so repeated lookups of the same value
         * return the same object.
         */
        private val map = mapOf(
                CallQuality.Unknown to CallQualityUiAssets(R.drawable.ic_connectionhealth_unknown, R.color.call_quality_unknown, R.string.tCallQualityUnknown),
                CallQuality.Good to CallQualityUiAssets(R.drawable.ic_connectionhealth_good, R.color.call_quality_good, R.string.tCallQualityGood),
                CallQuality.Fair to CallQualityUiAssets(R.drawable.ic_connectionhealth_fair, R.color.call_quality_fair, R.string.tCallQualityFair),
                CallQuality.Poor to CallQualityUiAssets(R.drawable.ic_connectionhealth_poor, R.color.call_quality_poor, R.string.tCallQualityPoor))

        @JvmStatic
        fun findAssets(callQuality: CallQuality): CallQualityUiAssets {
            // For a value without a row, this reports through Utils.crashInDebug and then returns
            // the Unknown entry.
            return map[callQuality] ?: run {
                Utils.crashInDebug(LOG_TAG, "Unknown callQuality value: $callQuality")
                // getValue succeeds here because Unknown is always a key in the map above.
                map.getValue(CallQuality.Unknown)
            }
        }
    }
}
