package com.lanvino.common.controller.onboarding;

import com.lanvino.common.controller.IRealCtrlObserver;

/** Observer of the onboarding controller. */
public interface IOnboardingObserver extends IRealCtrlObserver {
}
