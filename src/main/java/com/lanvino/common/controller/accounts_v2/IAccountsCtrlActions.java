package com.lanvino.common.controller.accounts_v2;

import com.lanvino.common.controller.accounts_v2.core.IAccounts;

/** Actions of the v2 accounts controller: the accounts facade itself. */
public interface IAccountsCtrlActions extends IAccounts {
}
