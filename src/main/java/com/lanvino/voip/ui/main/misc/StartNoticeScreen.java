/*
 * Shows one notice chosen by which EScreenList constant opened it, since NO_ACCOUNTS, CRASH_REPORT
 * and NOT_LICENSED all name this class. The continue button leads to the main activity's first
 * tab; for NOT_LICENSED it is hidden, leaving no way on from here.
 */
package com.lanvino.voip.ui.main.misc;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

/**
 * The first screen when the start-up checks stop short of the tabs: no account set up, a crash
 * last time, or no licence. The first two go on to the tabs; without a licence the app stays here.
 */
@Layout(R.layout.start_notice_screen)
public class StartNoticeScreen extends AbstractScreen<StartNoticePresenter> {

    @Inject(R.id.start_notice_text)
    private TextView mText;

    @Clickable
    @Inject(R.id.start_notice_continue)
    private Button mContinue;

    @Override
    protected Class<? extends StartNoticePresenter> getPresenterClass() {
        return StartNoticePresenter.class;
    }

    @Override
    public String getTitle() {
        return getString(R.string.app_name);
    }

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        // The constant decides the text; any constant other than NOT_LICENSED or CRASH_REPORT gets
        // the no-account notice.
        if (getScreenEnum() == EScreenList.NOT_LICENSED) {
            mText.setText(R.string.tLicenseVerificationDidNotPassSubscription);
            // GONE rather than disabled, so the unlicensed notice shows no button at all.
            mContinue.setVisibility(View.GONE);
        } else if (getScreenEnum() == EScreenList.CRASH_REPORT) {
            mText.setText(R.string.tStartCrashNotice);
        } else {
            mText.setText(R.string.tStartNoAccountNotice);
        }
    }

    @Override
    public void onClick(View view) {
        // Only works when hosted by MainActivity; in any other host the tap does nothing.
        // values()[0] is the first declared tab.
        if (view.getId() == R.id.start_notice_continue && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showTab(MainActivity.ETab.values()[0], null);
        }
    }

    /**
     * The presenter fires no events, so there is nothing to handle.
     */
    @Override
    public void onPresenterEvent(@NonNull IPresenterEvent event) {
    }
}
