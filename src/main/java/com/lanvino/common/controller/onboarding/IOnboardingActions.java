package com.lanvino.common.controller.onboarding;

/** Actions of the onboarding controller. */
public interface IOnboardingActions {
}
