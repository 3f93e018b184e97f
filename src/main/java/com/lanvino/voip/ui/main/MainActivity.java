/*
 * Hosts the app's three tabbed list screens behind a set of start-up checks. onCreate builds the
 * tabs, then onHubReady runs once the controller hub exists, either at once or after the hub's
 * first emission; it colours the tabs, starts the badge counts and either restores the tab of a
 * recreated screen stack or runs the checks and then the launch intent. An intent or a tab tap
 * makes a tab's screen the single root. Tab positions equal ETab ordinals throughout, and the tab
 * listener is attached last so start-up selections show no screen twice.
 */
package com.lanvino.voip.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.TabLayout;

import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.ControllerObservable;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.activities.IActivityEnum;
import com.lanvino.common.uiframework.branding.AbstractCustomizer;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.helpers.badges.BadgeUpdateListenerAdapter;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.VerificationUtils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EPhoneActivityList;
import com.lanvino.voip.ui.main.misc.EScreenList;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

/**
 * The launcher activity: the start-up checks of VerificationUtils (trial expiry, billing notices,
 * crashes, licence, accounts) choose its first screen; then its tabs switch between the areas'
 * list screens. Intents from notifications and shortcuts select the tab they concern.
 */
public class MainActivity extends AbstractActivity implements TabLayout.OnTabSelectedListener,
        BadgeUpdateListenerAdapter.BadgeChangeListener {

    private static final String TAG = "MainActivity";

    /** The tabs, in their order on screen, each with the screen it shows. */
    public enum ETab {
        CONTACTS(R.string.tTabContacts, EScreenList.CONTACT_LIST),
        CALL_LOG(R.string.tTabCallLog, EScreenList.CALL_LOG),
        MESSAGES(R.string.tTabMessages, EScreenList.CONVERSATION_LIST);

        @StringRes
        final int mTitle;
        final EScreenList mScreen;

        ETab(@StringRes int title, EScreenList screen) {
            mTitle = title;
            mScreen = screen;
        }

        /**
         * Linear search by screen; returns null for null and for any screen no tab shows, such as
         * NO_ACCOUNTS or CRASH_REPORT.
         */
        @Nullable
        static ETab of(@Nullable IScreenEnum screen) {
            for (ETab tab : values()) {
                if (tab.mScreen == screen) {
                    return tab;
                }
            }
            return null;
        }
    }

    private TabLayout mTabs;
    private BadgeUpdateListenerAdapter mBadges;
    /**
     * The pending wait for the controller hub, disposed in onDestroy if the activity ends before
     * the hub appears; null once onHubReady has run or when no wait was needed.
     */
    @Nullable
    private Disposable mHubWait;

    @NonNull
    @Override
    public IActivityEnum getDescriptor() {
        return EPhoneActivityList.MAIN;
    }

    @Override
    protected int getContentLayout() {
        return R.layout.main_activity;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTabs = (TabLayout) findViewById(R.id.main_tabs);
        for (ETab tab : ETab.values()) {
            // Tabs are added in values() order, so a tab's index equals its ETab ordinal, which
            // updateBadge and selectTabOf rely on; false keeps any tab from being selected here.
            mTabs.addTab(mTabs.newTab().setText(tab.mTitle).setTag(tab), false);
        }
        if (Controllers.isDestroyed()) {
            // launched before the controller hub is up: the checks and screens wait for it
            mHubWait = ControllerObservable.getObservable().firstElement()
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(controller -> onHubReady());
        } else {
            onHubReady();
        }
    }

    private void onHubReady() {
        // Cleared first so onDestroy does not dispose a wait that has already delivered.
        mHubWait = null;
        AbstractCustomizer customizer = Coloring.get().getCustomizer(TabLayout.class);
        customizer.setTarget(mTabs);
        customizer.applyChanges();
        // The adapter reports badge changes back through onBadgeInfoChanged; each tab's title is
        // then filled once with its current count.
        mBadges = new BadgeUpdateListenerAdapter(this, Observables.get(), Controllers.get());
        for (ETab tab : ETab.values()) {
            updateBadge(tab);
        }

        AbstractScreen<?> top = getScreenManager().getTopScreen();
        if (top != null) {
            // recreated (configuration change): the screens came back with their state
            selectTabOf(top.getScreenEnum());
        } else if (runStartChecks()) {
            // Only when the checks end on a tab screen does the launch intent pick the tab;
            // otherwise the activity stays on what the checks showed.
            handleIntent(getIntent());
        }
        // Attached after the start-up selection so that selecting a tab here does not run
        // onTabSelected and show its root a second time.
        mTabs.addOnTabSelectedListener(this);
    }

    /** Returns true when the checks let the app go on to the tab the intent names. */
    private boolean runStartChecks() {
        // A false result means the trial has expired: the dialog's callback ends the application
        // and nothing else starts.
        if (!VerificationUtils.checkLicense(this, R.string.tTrialExpiredTitle, R.string.tTrialExpiredMessage,
                () -> ((BriaApplication) getApplication()).die())) {
            Log.i(TAG, "trial expired");
            return false;
        }
        // The billing result is only logged; the start goes on either way.
        if (!VerificationUtils.checkBilling(this)) {
            Log.i(TAG, "billing notice shown");
        }
        // The candidates are the first tab's screen and the no-accounts, crash-report and
        // not-licensed screens; checkCrashes returns the one to show first.
        IScreenEnum first = VerificationUtils.checkCrashes(this, new IScreenEnum[]{
                ETab.values()[0].mScreen, EScreenList.NO_ACCOUNTS, EScreenList.CRASH_REPORT, EScreenList.NOT_LICENSED});
        Log.i(TAG, "first screen: " + first);
        // A first screen that belongs to no tab becomes the only root, and returning false keeps
        // the intent from replacing it; a tab screen is left for handleIntent to show with the
        // intent's extras.
        if (ETab.of(first) == null) {
            getScreenManager().showRoot(first, null);
            selectTabOf(first);
            return false;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        if (mHubWait != null) {
            // Stops the hub wait so onHubReady cannot run on a destroyed activity.
            mHubWait.dispose();
        }
        if (mBadges != null) {
            // Unregisters from the same observables and controllers the adapter was built with;
            // mBadges is null when the hub never appeared.
            mBadges.destroy(Observables.get(), Controllers.get());
            mBadges = null;
        }
        super.onDestroy();
    }

    /** Badge 2: buddy requests (contacts), 3: missed calls (call log), 4: unread messages; from any thread. */
    @Override
    public void onBadgeInfoChanged(int badgeId) {
        // Other badge ids concern no tab and are ignored.
        ETab tab = badgeId == 2 ? ETab.CONTACTS : badgeId == 3 ? ETab.CALL_LOG : badgeId == 4 ? ETab.MESSAGES : null;
        if (tab != null) {
            // Tab views are touched only on the UI thread.
            runOnUiThread(() -> updateBadge(tab));
        }
    }

    private void updateBadge(@NonNull ETab tab) {
        TabLayout.Tab item = mTabs == null ? null : mTabs.getTabAt(tab.ordinal());
        // Skipped before the tabs exist or once the hub is gone, since the counts come from its
        // controllers.
        if (item == null || Controllers.isDestroyed()) {
            return;
        }
        Controllers controllers = Controllers.get();
        int count;
        switch (tab) {
            case CONTACTS:
                count = controllers.presence.getNewRequestsCount();
                break;
            case CALL_LOG:
                count = controllers.callLog.getMissedCallCount();
                break;
            default:
                // Missing IM data counts as zero unread.
                count = controllers.im.getImData() == null ? 0 : controllers.im.getImData().getNumberOfUnreadMessages();
                break;
        }
        String title = getString(tab.mTitle);
        // Example: 3 missed calls format tTabBadge with the call-log title and 3; a count of 0
        // restores the plain title.
        item.setText(count > 0 ? getString(R.string.tTabBadge, title, count) : title);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent current, so later reads see the latest launch.
        setIntent(intent);
        AbstractScreen<?> top = getScreenManager().getTopScreen();
        // without a licence the app stays on its licence outcome
        if (top == null || top.getScreenEnum() != EScreenList.NOT_LICENSED) {
            handleIntent(intent);
        }
    }

    /** Shows the tab the intent's action concerns (the first tab for a plain start), with its extras. */
    private void handleIntent(@Nullable Intent intent) {
        String action = intent == null ? null : intent.getAction();
        Bundle extras = intent == null ? null : intent.getExtras();
        // A null, ACTION_MAIN or unrecognised action leads to the first tab, CONTACTS.
        ETab tab = ETab.values()[0];
        if (action != null && !Intent.ACTION_MAIN.equals(action)) {
            switch (action) {
                case "FAST_SHORTCUT_ACTION_MESSAGE":
                case "NOTIFICATION_UNREAD_IM":
                case "NOTIFICATION_UNREAD_SMS":
                case "ACTION_SEND_SMS":
                case "ACTION_SEND_IM":
                    tab = ETab.MESSAGES;
                    break;
                case "INTENT_ACTION_SHOW_CONTACT":
                    tab = ETab.CONTACTS;
                    break;
                case "NOTIFICATION_KEY_CALL_BACK":
                case "com.lanvino.voip.action.DECLINE_REMINDER":
                    tab = ETab.CALL_LOG;
                    break;
                default:
                    break;
            }
            if (extras == null) {
                extras = new Bundle();
            }
            // The action is put into the extras under its own name so the tab's screen can tell
            // what opened it; example: NOTIFICATION_UNREAD_SMS selects MESSAGES and the bundle
            // gains that key with that value; an unrecognised action is still added, on the first
            // tab.
            extras.putString(action, action);
        }
        showTab(tab, extras);
        // extras cannot be null here, since a non-null action created it above; the display screen
        // is pushed over the contacts root just shown.
        if ("INTENT_ACTION_SHOW_CONTACT".equals(action)) {
            // a conversation's buddy or contact (its bundle), shown over the contacts tab
            getScreenManager().flow(extras).goTo(extras.containsKey("KEY_BUDDY_ID") ? EScreenList.BUDDY_DISPLAY : EScreenList.CONTACT_DISPLAY);
        }
    }

    /** Shows the tab's screen as the only screen, handing it the bundle. */
    public void showTab(@NonNull ETab tab, @Nullable Bundle bundle) {
        // showRoot leaves this screen as the only one; the tab is then selected to match, and
        // onTabSelected finds it already on top and shows nothing more.
        getScreenManager().showRoot(tab.mScreen, bundle);
        selectTabOf(tab.mScreen);
    }

    private void selectTabOf(@Nullable IScreenEnum screen) {
        ETab tab = ETab.of(screen);
        TabLayout.Tab item = tab == null ? null : mTabs.getTabAt(tab.ordinal());
        // A tab already selected is left alone, so no selection event fires for it.
        if (item != null && !item.isSelected()) {
            item.select();
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        ETab selected = (ETab) tab.getTag();
        AbstractScreen<?> top = getScreenManager().getTopScreen();
        // A tab whose root is already on top shows nothing new; a tab without an ETab tag is
        // ignored.
        if (selected != null && (top == null || top.getScreenEnum() != selected.mScreen)) {
            getScreenManager().showRoot(selected.mScreen, null);
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // Reselecting the current tab while another screen, such as a contact's details, is on top
        // brings back the tab's root.
        onTabSelected(tab);
    }
}
