package com.lanvino.voip.ui.wizard.misc;

import android.support.annotation.NonNull;

import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;

/**
 * The set-up wizard's flow targets. PAGE_NEXT moves the wizard on to its next page; the wizard
 * activity that turns it into a page is not in the app, so it names no screen of its own.
 */
public enum EWizardScreenList implements IScreenEnum {
    PAGE_NEXT;

    @NonNull
    @Override
    public Class<? extends AbstractScreen> getScreenClass() {
        throw new IllegalStateException(name() + " is a step of the wizard activity, which the app lacks");
    }
}
