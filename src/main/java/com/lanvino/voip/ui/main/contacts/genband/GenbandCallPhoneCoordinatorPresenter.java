/*
 * Phone call coordinator that, after the base handling of each coordinated event, fires event 1
 * again as FIRE_TO_CALL_MODE_SCREEN with the same bundle, which may be null. This lets listeners
 * open the call mode picker.
 */
package com.lanvino.voip.ui.main.contacts.genband;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.voip.ui.call.presenters.CallPhoneCoordinatorPresenter;

public class GenbandCallPhoneCoordinatorPresenter extends CallPhoneCoordinatorPresenter
{
	public enum Events implements IPresenterEventTypeEnum
	{
		FIRE_TO_CALL_MODE_SCREEN;

		/**
		 * Returns the constant itself, so listeners can compare the event type directly with
		 * FIRE_TO_CALL_MODE_SCREEN.
		 */
		@Override
		public IPresenterEventTypeEnum getType()
		{
			return this;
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
}
