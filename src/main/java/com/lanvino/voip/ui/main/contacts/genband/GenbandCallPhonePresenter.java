/*
 * Phone call screen presenter that reads the primary account from the accounts controller. It
 * disables transfer when GenbandAccDisableCallTransfer is set, on top of the base rule, and hides
 * the answer button when FriendUtils reports CCCD enabled for that account.
 */
package com.lanvino.voip.ui.main.contacts.genband;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.util.genband.FriendUtils;
import com.lanvino.voip.ui.call.presenters.CallPhoneScreenPresenter;

public class GenbandCallPhonePresenter extends CallPhoneScreenPresenter
{
	@Override
	public boolean isTransferDisabled()
	{
		// Short-circuit evaluation means the account setting is read only when the base still
		// allows transfer.
		return super.isTransferDisabled() || getPrimaryAccount().getBool(EAccountSetting.GenbandAccDisableCallTransfer);
	}

	public Account getPrimaryAccount() {
		return mControllers.accounts.getPrimaryAccount();
	}

	public boolean shouldHideAnswerButton()
	{
		return FriendUtils.isCCCDEnabledForAccount(mControllers.settings, getPrimaryAccount(), getContext());
	}
}
