package com.lanvino.voip.ui.main.im;

import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.voip.R;

/** Holds the canned messages the conversation can insert. */
public class CannedImPresenter extends AbstractPresenter {

    public String[] getMessages() {
        return getResources().getStringArray(R.array.canned_im_messages);
    }
}
