/*
 * Builds an account's "user@domain" string from its UserName and Domain settings; JvmName fixes
 * the Java class name.
 */
@file:JvmName("ChatRoomConfPresenterKt")

package com.lanvino.voip.ui.main.im.chatroom

import com.lanvino.common.controller.accounts.Account
import com.lanvino.common.controller.settings.EAccountSetting

fun Account.getUserAtDomain() =
    accountSettings[EAccountSetting.UserName.name].toString() + "@" + accountSettings[EAccountSetting.Domain.name].toString()
