/*
 * Decides whether a call is active and whether its remote user equals the code of a custom quick
 * start item with showDtmf set. The one-argument overload reads the items from the current
 * settings and passes the call's state and remote user to the second overload. That overload can
 * also take any item list directly.
 */
package com.lanvino.voip.ui.call.presenters

import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.settings.branding.CustomQuickStartMenuItem
import com.lanvino.voip.ui.main.dialer.quickstart.QuickStartCustomItemsProvider

object AbstractCallPresenterHelper {
    private const val LOG_TAG = "AbstractCallPresenterHelper"

    fun isActiveCallToOneOfCustomQuickStartItemsWithDtmf(callInfo: CallInfo): Boolean {
        val customQuickStartItems: Iterable<CustomQuickStartMenuItem> = QuickStartCustomItemsProvider(
                Controllers.get().settings as ISettingsReader<ESetting>)
                .customQuickStartItems

        return isActiveCallToOneOfCustomQuickStartItemsWithDtmf(
                callInfo.state,
                callInfo.remoteUser,
                customQuickStartItems)
    }

    fun isActiveCallToOneOfCustomQuickStartItemsWithDtmf(
            callState: CallInfo.ECallState,
            phoneNumber: String,
            customQuickStartMenuItems: Iterable<CustomQuickStartMenuItem>): Boolean {
        // Any state other than ACTIVE returns false before the items are examined.
        if (callState != CallInfo.ECallState.ACTIVE) {
            return false
        }

        // Matching is exact string equality, so remote user "*97" matches an item with code "*97"
        // only if its showDtmf is true. An empty item list gives false.
        return customQuickStartMenuItems.filter { it.showDtmf }
                .filter { it.code == phoneNumber }
                .any()
    }
}
