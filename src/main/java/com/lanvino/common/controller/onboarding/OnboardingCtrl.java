/*
 * Controller for the onboarding flow with no actions or observer calls of its own; it only hands
 * back itself as its actions interface.
 */
package com.lanvino.common.controller.onboarding;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.RCtrlBase;

/** Controller for the onboarding flow. */
public class OnboardingCtrl extends RCtrlBase<IOnboardingObserver, IOnboardingActions> implements IOnboardingActions {

	public OnboardingCtrl(@NonNull Context context) {
		super(context);
	}

	@Override
	public IOnboardingActions getEvents() {
		return this;
	}
}
