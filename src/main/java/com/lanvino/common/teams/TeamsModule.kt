package com.lanvino.common.teams

import com.lanvino.common.controller.accounts.IAccountsCtrlActions
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.settings.EAccountSetting

/**
 * Teams: a buddy is a team member when its IM address is in the same domain as the user's own
 * account that the buddy belongs to.
 */
class TeamsModule(private val accounts: IAccountsCtrlActions) {

    fun isBuddyFromTeam(buddy: Buddy): Boolean {
        val buddyDomain = buddy.imAddress?.substringAfter('@', "")?.lowercase() ?: return false
        if (buddyDomain.isEmpty()) return false
        val account = accounts.accounts.firstOrNull { it.getStr(EAccountSetting.Nickname) == buddy.accountNickname }
            ?: return false
        return account.getStr(EAccountSetting.Domain)?.lowercase() == buddyDomain
    }
}
