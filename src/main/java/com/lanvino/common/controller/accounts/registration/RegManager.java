package com.lanvino.common.controller.accounts.registration;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;

/** What a registration statechart needs from the one that manages the registrations. */
public interface RegManager {
	ISettingsCtrlActions getSettings();

	boolean isVpnActive(Account account);
}
