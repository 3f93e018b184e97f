/*
 * Turns events from the accounts, presence, SSM, both comm-log sources, buddy, call-management,
 * remote-sync, settings and IM-data observers into one BadgeChangeListener callback that carries
 * an integer badge id. The constructor registers this object, and the inner IM adapter, with every
 * source. destroy detaches them in the same order and then clears the listener. Handlers with
 * empty bodies ignore their event. The other handlers forward fixed ids and never inspect the
 * event payload, except for the settings handler, which maps the changed keys to ids.
 */
package com.lanvino.common.uiframework.helpers.badges;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.callmanagement.CallManagementItem;
import com.lanvino.common.controller.callmanagement.ICallManagementCtrlObserver;
import com.lanvino.common.controller.commlog.ICommLogCtrlObserver;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.im.refactoring.ImDataObserverAdapter;
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData;
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.presence.OwnPresence;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.controller.remotesync.IRemoteSyncObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.ssm.ISsmControllerObserver;
import com.lanvino.common.controller.ssm.SsmUpdate;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class BadgeUpdateListenerAdapter
        implements IAccountsCtrlObserver,
                IPresenceCtrlObserver,
                ISsmControllerObserver,
                ICommLogCtrlObserver,
                ISettingsObserver,
                IBuddyCtrlObserver,
                ICallManagementCtrlObserver,
                IRemoteSyncObserver {

    /**
     * Receives every badge id; destroy sets it to null after all sources are detached.
     */
    private BadgeChangeListener mListener;
    /**
     * Used both as the subscription filter for the settings controller and as the set of keys that
     * onSettingsChanged tests, so a setting added here needs a matching branch there to produce
     * any id.
     */
    private final Set<ESetting> mObservedSettings = EnumSet.of(
            ESetting.ForwardCalls,
            ESetting.ForwardToNumber,
            ESetting.ImPresence,
            ESetting.Sms
        );

    /**
     * Registration happens inside the constructor, so events can arrive before it returns;
     * mListener is assigned first so that those early callbacks find it set.
     */
    public BadgeUpdateListenerAdapter(@NonNull BadgeChangeListener listener,
                                      @NonNull Observables observers,
                                      @NonNull Controllers controllers) {
        mListener = listener;
        observers.accounts.attachObserver(this);
        observers.presence.attachObserver(this);
        observers.ssm.attachObserver(this);
        observers.localCommLog.attachObserver(this);
        observers.broadWorksCommLog.attachObserver(this);
        observers.buddy.attachObserver(this);
        observers.callManagement.attachObserver(this);
        // Remote sync is reached through the Controllers.get() singleton rather than the
        // controllers argument, and destroy detaches through the same route.
        Controllers.get().remoteSync.getRemoteSync().attachObserver(this);
        controllers.settings.attachObserver(this, mObservedSettings);
        // IM data can be absent, in which case no IM events are observed and IM-driven badge
        // updates come only from remote-sync completion and the ImPresence and Sms settings.
        if (controllers.im.getImData() != null) {
            controllers.im.getImData().attachObserver(mImObserverAdapter);
        }
    }

    /**
     * Must be given the same observables and controllers that were passed to the constructor,
     * because each detach call targets the source object it is handed.
     */
    public void destroy(@NonNull Observables observers,
                        @NonNull Controllers controllers) {
        observers.accounts.detachObserver(this);
        observers.presence.detachObserver(this);
        observers.ssm.detachObserver(this);
        observers.localCommLog.detachObserver(this);
        observers.broadWorksCommLog.detachObserver(this);
        observers.buddy.detachObserver(this);
        observers.callManagement.detachObserver(this);
        Controllers.get().remoteSync.getRemoteSync().detachObserver(this);
        controllers.settings.detachObserver(this);
        if (controllers.im.getImData() != null) {
            controllers.im.getImData().detachObserver(mImObserverAdapter);
            // The adapter field is cleared only when IM data is present at destroy time; otherwise
            // it keeps its instance.
            mImObserverAdapter = null;
        }
        // Cleared last, after every detach, so no source still holds a reference that would call
        // back into a null listener.
        mListener = null;
    }

    // region: IAccountsCtrlObserver
    @Override
    public void onAccountStatusChanged(Account account, boolean accStateChanged) {
        // A status change refreshes two badges, id 1 and then id 5, while the broader accounts
        // change below refreshes only id 5.
        mListener.onBadgeInfoChanged(1);
        mListener.onBadgeInfoChanged(5);
    }

    /**
     * Primary-account switches produce no badge update.
     */
    @Override
    public void onPrimaryAccountChanged(Account account) {

    }

    @Override
    public void onAccountsChanged(AccountsChangeInfo accountsChangeInfo) {
        mListener.onBadgeInfoChanged(5);
    }

    @Override
    public void onAccountVMNumberChanged(VoiceMail voiceMail) {
       // A voicemail number change refreshes id 1, the same id as account status and the active
       // rule.
       mListener.onBadgeInfoChanged(1);
    }
    // endregion

    @Override
    public void onActiveRuleUpdated(boolean active) {
        mListener.onBadgeInfoChanged(1);
    }

    // region: IPresenceCtrlObserver
    @Override
    public void onRemoteEndPresenceChanged(String uri, String displayName, EPresenceStatus status, String statusText) {

    }

    @Override
    public void onPresenceUpdate(OwnPresence oldPres, OwnPresence newPres) {
        // Only the user's own presence changes refresh id 4; remote-end presence changes are
        // ignored.
        mListener.onBadgeInfoChanged(4);
    }
    // endregion

    // region: IBuddyCtrlObserver
    @Override
    public void onBuddyListUpdated() {

    }

    /**
     * Filter changes, subscription requests and request-count changes all map to id 2, while list
     * and buddy-presence updates map to none.
     */
    @Override
    public void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType newFilter) {
        mListener.onBadgeInfoChanged(2);
    }

    @Override
    public void onSubscriptionRequest() {
        mListener.onBadgeInfoChanged(2);
    }

    @Override
    public void onBuddyRequestNumberChanged(int oldNumber, int newNumber) {
        mListener.onBadgeInfoChanged(2);
    }

    @Override
    public void onBuddyPresenceChanged(Buddy buddy) {

    }
    // endregion

    // region: ISsmControllerObserver
    @Override
    public void onSsmUpdate(SsmUpdate update) {
        // Every SSM update refreshes id 5, whatever its contents.
        mListener.onBadgeInfoChanged(5);
    }
    // endregion

    // region: ICommLogCtrlObserver
    @Override
    public void onCallLogCursorRefreshed() {

    }

    @Override
    public void onFetchRangeCompleted() {

    }

    @Override
    public void onLogListUpdated() {
        // The same observer is attached to both localCommLog and broadWorksCommLog, so log updates
        // from either source refresh id 3.
        mListener.onBadgeInfoChanged(3);
    }

    @Override
    public void onMissedCallListUpdated(int count) {
        // The count is not used; any missed-call list change refreshes id 3.
        mListener.onBadgeInfoChanged(3);
    }
    // endregion

    // region: ISettingsObserver
    @Override
    public void onSettingsChanged(Set<ESetting> changedSettings) {
        // The two tests are independent, so one change set can fire both ids. For example,
        // {ForwardCalls, Sms} sends 5 and then 4, while {ForwardCalls, ForwardToNumber} sends 5
        // only once.
        if (changedSettings.contains(ESetting.ForwardCalls) ||
                changedSettings.contains(ESetting.ForwardToNumber)) {
            mListener.onBadgeInfoChanged(5);
        }

        if (changedSettings.contains(ESetting.ImPresence) ||
                changedSettings.contains(ESetting.Sms)) {
            mListener.onBadgeInfoChanged(4);
        }
    }
    // endregion

    // region: ImDataObserverAdapter
    private ImDataObserverAdapter mImObserverAdapter = new ImDataObserverAdapter() {

        // Each override calls super first so that the base adapter's handling still runs, then
        // reports id 4. All twelve IM events share that id, so the listener cannot tell which kind
        // of IM change occurred.
        @Override
        public void onMessageRemoved(InstantMessageData instantMessage) {
            super.onMessageRemoved(instantMessage);
            // The anonymous class reads the outer mListener field at call time, so it sees the
            // null value that destroy leaves behind.
            mListener.onBadgeInfoChanged(4);
        }

        @Override
        public void onBulkMessagesRemoved(List<InstantMessageData> instantMessages) {
            super.onBulkMessagesRemoved(instantMessages);
            mListener.onBadgeInfoChanged(4);
        }

        @Override
        public void onMessageAdded(Long conversationId, InstantMessageData instantMessageData) {
            super.onMessageAdded(conversationId, instantMessageData);
            mListener.onBadgeInfoChanged(4);
        }

        @Override
        public void onBulkMessagesAdded(HashMap<Long, InstantMessageData> instantMessages) {
            super.onBulkMessagesAdded(instantMessages);
            mListener.onBadgeInfoChanged(4);
        }

        @Override
        public void onMessagesRead(List<InstantMessageData> instantMessages) {
            super.onMessagesRead(instantMessages);
            mListener.onBadgeInfoChanged(4);
        }

        @Override
        public void onMessagesMarkedRead(Integer conversationId) {
            super.onMessagesMarkedRead(conversationId);
            mListener.onBadgeInfoChanged(4);
        }

        @Override
        public void onConversationMarkedRead(ImConversationData imConversationData) {
            super.onConversationMarkedRead(imConversationData);
            mListener.onBadgeInfoChanged(4);
        }

        @Override
        public void onConversationRemoved(ImConversationData imConversationData) {
            super.onConversationRemoved(imConversationData);
            mListener.onBadgeInfoChanged(4);
        }

        @Override
        public void onConversationUpdated(Long conversationId) {
            super.onConversationUpdated(conversationId);
            mListener.onBadgeInfoChanged(4);
        }

        @Override
        public void onCounterUpdated() {
            // Counter updates are forwarded like message changes, so a single IM operation that
            // also moves the counter may report id 4 more than once.
            super.onCounterUpdated();
            mListener.onBadgeInfoChanged(4);
        }

        @Override
        public void onMessageUpdated(InstantMessageData instantMessageData) {
            super.onMessageUpdated(instantMessageData);
            mListener.onBadgeInfoChanged(4);
        }

        @Override
        public void onMessagesUpdated(List<InstantMessageData> instantMessages) {
            super.onMessagesUpdated(instantMessages);
            mListener.onBadgeInfoChanged(4);
        }
    };
    // endregion

    // region: ICallManagementCtrlObserver
    @Override
    public void onRefreshWebView(CallManagementItem callManagementItem) {

    }

    @Override
    public void onE911WebViewDisplayRequested() {

    }

    @Override
    public void onVpnConnectionFailed(int id, String name) {

    }
    // endregion

    // region: IRemoteSyncObserver
    @Override
    public void onRemoteSyncCompleted() {
        // Sync completion refreshes id 4, while every other remote-sync event shown here, apart
        // from the ignored owner change, refreshes id 5.
        mListener.onBadgeInfoChanged(4);
    }

    @Override
    public void onSyncableAccountsChanged() {
        mListener.onBadgeInfoChanged(5);
    }

    @Override
    public void onSyncError(String domain, String baseUrl) {
        // The domain and base URL are not used; any sync error refreshes id 5.
        mListener.onBadgeInfoChanged(5);
    }

    @Override
    public void onConnected() {
        mListener.onBadgeInfoChanged(5);
    }

    @Override
    public void onDisconnected() {
        mListener.onBadgeInfoChanged(5);
    }

    @Override
    public void onOwnerChanged() {

    }

    @Override
    public void onSyncAccountsDisabled() {
        mListener.onBadgeInfoChanged(5);
    }

    @Override
    public void onRegisterSmsApiAccount() {
        mListener.onBadgeInfoChanged(5);
    }
    // endregion

    public interface BadgeChangeListener {
        /**
         * Badge ids are plain ints, and this class sends only the values 1 through 5.
         */
        void onBadgeInfoChanged(int badgeId);
    }
}
