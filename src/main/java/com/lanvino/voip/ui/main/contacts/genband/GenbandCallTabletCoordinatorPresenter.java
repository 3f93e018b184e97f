/*
 * Tablet call coordinator that also disables transfer when the primary account's
 * GenbandAccDisableCallTransfer setting is on. It fires event 1 again as FIRE_TO_CALL_MODE_SCREEN
 * after the base handling. For the incoming-call answer button, it overrides what the base set up
 * in its view properties.
 */
package com.lanvino.voip.ui.main.contacts.genband;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.view.View;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.genband.FriendUtils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.ViewProperties;
import com.lanvino.voip.ui.call.presenters.CallTabletCoordinatorPresenter;

public class GenbandCallTabletCoordinatorPresenter extends CallTabletCoordinatorPresenter
{
	public enum Events implements IPresenterEventTypeEnum
	{
		FIRE_TO_CALL_MODE_SCREEN;

		@Override
		public IPresenterEventTypeEnum getType()
		{
			return this;
		}
	}

	@Override
	protected void updateViewProperties(@IdRes int viewId)
	{
		// The base runs first, so the answer button changes below overwrite the visibility and
		// enabled state it set.
		super.updateViewProperties(viewId);

		final ViewProperties viewProperties = getViewProperties(viewId);
		CallInfo ci = getIncomingCall();

		if(viewId == R.id.call_screen_incoming_popup_answer)
		{
			Account selectedAcc = mControllers.accounts.getPrimaryAccount();

			// With an incoming call and CCCD enabled, the button is hidden but keeps its layout
			// space; otherwise its visibility stays as the base left it.
			if(ci != null && FriendUtils.isCCCDEnabledForAccount(mControllers.settings, selectedAcc, getContext()))
			{
				viewProperties.setVisibility(View.INVISIBLE);
			}

			// Enabled only when a call is incoming and CCCD is off; for example, a null ci
			// disables the button whatever the account setting.
			viewProperties.setEnabled(ci != null && !FriendUtils.isCCCDEnabledForAccount(mControllers.settings, selectedAcc, getContext()));
		}
	}

	@Override
	public void onCoordinatedEvent(int event, @Nullable Bundle data)
	{
		super.onCoordinatedEvent(event, data);

		// event 1 asks for the call mode screen
		if(event == 1)
		{
			firePresenterEvent(Events.FIRE_TO_CALL_MODE_SCREEN, data);
		}
	}

	@Override
	public boolean isTransferDisabled()
	{
		// The account setting is read only when the base still allows transfer.
		return super.isTransferDisabled() || getPrimaryAccount().getBool(EAccountSetting.GenbandAccDisableCallTransfer);
	}

	public Account getPrimaryAccount() {
		return mControllers.accounts.getPrimaryAccount();
	}
}
