package com.lanvino.voip.ui.main.misc;

import com.lanvino.common.uiframework.presenters.AbstractPresenter;

/** The start notice has nothing to load; its screen shows the outcome it was opened for. */
public class StartNoticePresenter extends AbstractPresenter {
}
