/*
 * Wraps a settings reader so callers get the custom quick-start items as a typed list.
 */
package com.lanvino.voip.ui.main.dialer.quickstart

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.settings.branding.CustomQuickStartMenuItem

/** The provisioned quick-start items, read from settings on each access. */
class QuickStartCustomItemsProvider(private val settings: ISettingsReader<ESetting>) {
    /**
     * A null result from getList becomes an empty list, so callers can iterate without a null
     * check.
     */
    val customQuickStartItems: List<CustomQuickStartMenuItem>
        get() = settings.getList<CustomQuickStartMenuItem>(ESetting.CustomQuickStartMenuItems, CustomQuickStartMenuItem::class.java)
                ?: emptyList()
}
