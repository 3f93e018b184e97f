/*
 * Drives the messaging list screen. It owns a ConversationListDataProvider, filtered by session
 * type: 0 IM, 1 SMS, 2 chat rooms. It turns user actions on list rows into controller calls or
 * presenter events for the view. Changes arrive from IM data, the chat room repository, accounts,
 * presence, settings and a contacts stream, and most of them just call updateConversations to
 * refilter the provider. The provider reports back through onDataLoading and onDataLoaded, which
 * become SESSIONS_LOADING and SESSIONS_UPDATED. onCreate must run before any row action because
 * the provider is built there, and row actions read the item at a list index and, for plain
 * conversations, look up the ImConversationData by the item id.
 */
package com.lanvino.voip.ui.main.im;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.contacts.buddy.SipBuddy;
import com.lanvino.common.controller.contacts.buddy.XmppBuddy;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.refactoring.BuddyKeyUtils;
import com.lanvino.common.controller.im.refactoring.IImDataObserver;
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData;
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData;
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom;
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoomState;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.presence.OwnPresence;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.ConversationListItemData;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.im.Participant;
import com.lanvino.common.util.im.ParticipantsSet;
import com.lanvino.voip.R;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ConversationListPresenter extends AbstractPresenter implements IImDataObserver, IBuddyCtrlObserver,
        IPresenceCtrlObserver, IAccountsCtrlObserver, ISettingsObserver, IFilterableDataProvider.DataProviderListener {

    public final static String KEY_ACTION = "ACTION";
    public final static String KEY_SHOW_SESSION_TYPE = "SESSION_TYPE";
    public final static String KEY_DESELECT_ALL_CONVERSATIONS = "DESELECT_ALL_CONVERSATIONS";
    public final static String KEY_SELECT_ACTIVE_CONVERSATION = "SELECT_ACTIVE_CONVERSATION";
    /**
     * Upper bound for getMessageDelFailedErrorTime; any larger computed value is replaced by this
     * one.
     */
    private final static int MAX_ERROR_DISPLAY_TIME = 10000;

    private static final String TAG = "ConversationListPresenter";

    /**
     * Limits settings callbacks to these two keys, which are the same two that onSettingsChanged
     * reacts to.
     */
    private final Set<ESetting> mObservedSettings = EnumSet.of(ESetting.ImPresence, ESetting.Sms);

    public enum Events implements IPresenterEventTypeEnum {
        OPEN_PRESENCE_CHANGE_SCR,
        SHOW_BUDDY_SELECTOR,
        PRESENCE_UPDATE,
        REMOTE_PRESENCE_UPDATE,
        SHOW_ERROR,
        MESSAGE_RECEIVED,
        GO_TO_SESSION_DETAILS,
        FILTER_TYPE_CHANGED,
        SESSIONS_UPDATED,
        SHOW_XMPP_BUDDY_DISPLAY,
        SHOW_CONTACT_DISPLAY,
        SESSIONS_LOADING,
        SHOW_CONTACT_SELECTOR,
        GO_TO_CONTACT_EDIT_SCREEN,
        GO_TO_ADD_XMPP_BUDDY_SCREEN,
        SHOW_TOAST;

        /**
         * Each constant returns itself, so the enum value is its own event type when passed to
         * firePresenterEvent.
         */
        @Override
        public IPresenterEventTypeEnum getType() {
            return this;
        }
    }

    private ConversationListDataProvider mDataProvider;
    private Disposable mContactsObserverDisposable;
    private Account mSMSAccount;
    /**
     * High-water mark of the last visible list position, used by updateLastVisibleItem to decide
     * when to load more conversations by modification time.
     */
    private int mCurrentOffset = 0;

    /**
     * Subscribed when the instance is constructed, before onCreate, so an add, update or delete
     * emission can arrive while mDataProvider is still null; updateConversations checks for that.
     * Added, updated and deleted room events are merged into one stream, and each one triggers a
     * full refilter regardless of its payload. Disposed in onDestroy.
     */
    Disposable chatRoomChanged = Controllers.get().im.getImData().getChatRoomRepo().getOnRoomAddedObservable()
            .mergeWith(Controllers.get().im.getImData().getChatRoomRepo().getOnRoomUpdatedObservable())
            .mergeWith(Controllers.get().im.getImData().getChatRoomRepo().getOnRoomDeletedObservable())
            .subscribe(
                    list -> updateConversations(),
                    e -> Log.e(TAG, "Error: " + e.getMessage())
            );

    @Override
    @MainThread
    public void onCreate() {
        super.onCreate();

        // init observers
        mDataProvider = new ConversationListDataProvider(mControllers.im.getImData(), getContext());
        // With IM presence disabled the list opens on filter 1, the SMS sessions, instead of the
        // provider's own default.
        if (!mControllers.settings.getBool(ESetting.ImPresence))
            mDataProvider.setFilterType(1);

        // The provider must exist before the IM data, buddy and presence observers are attached,
        // because their callbacks end in updateConversations, which refilters it.
        mDataProvider.attachListener(this);

        if (mControllers.im.getImData() != null) {
            mControllers.im.getImData().attachObserver(this);
        }
        mObservables.buddy.attachObserver(this);
        mObservables.presence.attachObserver(this);

        // Only ImPresence and Sms changes are delivered to onSettingsChanged.
        mControllers.settings.attachObserver(this, mObservedSettings);

        // Refresh the SMS list when the contact list changes
        mContactsObserverDisposable = mControllers.contacts.getContactsApi().getObservable()
                .subscribeOn(Schedulers.io())
                .throttleLast(1, TimeUnit.SECONDS)
                .subscribe(
                        it -> onContactListChanged(),
                        e -> Log.e(TAG, "Error: " + e.getMessage())
                );
    }

    @Override
    @MainThread
    public void onDestroy() {

        // Mirrors onCreate: detaches the IM data, buddy, presence and settings observers and
        // disposes both Rx subscriptions before the base class tears down.
        if (mControllers.im.getImData() != null) {
            mControllers.im.getImData().detachObserver(this);
        }
        mObservables.buddy.detachObserver(this);
        mObservables.presence.detachObserver(this);
        mControllers.settings.detachObserver(this);

        dispose(mContactsObserverDisposable);
        dispose(chatRoomChanged);

        super.onDestroy();
    }

    /**
     * Returns false as soon as one key yields the account part "NO_ACCOUNT_ID", and true for an
     * empty list or when every key carries an account.
     */
    boolean isBuddyListValid(final Iterable<String> buddyKeyList) {
        boolean isValid = true;
        for (String buddyKey : buddyKeyList) {
            final String accountId = BuddyKeyUtils.getAccountFromNewBuddyKey(buddyKey);
            if (accountId.equals("NO_ACCOUNT_ID")) {
                isValid = false;
                break;
            }
        }
        return isValid;
    }

    int getCurrentFilterType() {
        return mDataProvider.getFilterType();
    }

    void setCurrentFilterType(int filterType) {
        mDataProvider.setFilterType(filterType);
    }

    int getNoOfSMSAccounts() {
        // Counts active SIP and SmsApi accounts that have SMS enabled; the same query drives the
        // automatic pick in getSMSAccount.
        List<Account> smsAccounts = mControllers.accounts.getActiveAccountsWithEnabledSMS(EAccountType.Sip, EAccountType.SmsApi);
        return smsAccounts.size();
    }

    Bundle getSelectSMSAccountData() {
        Bundle data = new Bundle(1);
        // Arguments for the account picker screen, carrying a fixed filter value and the SMS
        // account selection title.
        data.putInt("ACCOUNT_FILTER", 3);
        data.putString("SCREEN_TITLE", getString(R.string.tSelectSMSAccount));
        return data;
    }

    void presenceIconClicked() {
		/*
		 * Check if change status is enabled
		 * */
        boolean bDisableStatusChange = mControllers.settings.getBool(ESetting.FeatureDisableStatusChange);

		/*
		 * If GenBand specific: overwrite the previous value by per-acc setting
         * */
        if ( mControllers.settings.getBool(ESetting.FeatureGenband) ) {
            // With the Genband feature on, the primary account's own setting replaces the global
            // one; without a primary account the global value stays.
            Account acc = mControllers.accounts.getPrimaryAccount();
            if (acc != null)
                bDisableStatusChange = acc.getBool(EAccountSetting.GenbandAccDisableChangeMyStatus);
        }

		/*
		 * Check if change note is enabled
         * */
        IAccountsCtrlActions accCtrl = mControllers.accounts;
        // The note flag is always read from the global setting, with no per-account override.
        boolean bDisableCustomNote = mControllers.settings.getBool(ESetting.FeatureDisableMyStatusNote);

		/*
		 * If both changing status and its note are disabled, the screen change is obsolete
         * */
        if (bDisableStatusChange && bDisableCustomNote) {
            // Both changes disabled means the presence screen would have nothing to edit, so the
            // click is ignored without any feedback.
            Log.d(TAG, "Both Status and CustomNote change are disabled, so no PresenceChangeScreen screen!");
            return;
        }

		/*
		 * If there are no accounts it doesn't make sense to open status change page
         * */
        if (accCtrl.getAccounts(IAccountsFilter.ACTIVE).isEmpty()) {
            // An empty active-account list gets a long toast instead of opening the presence
            // screen.
            Log.d(TAG, "There are no registered accounts, so no PresenceChangeScreen screen!");
            final Toast toast = Toast.makeText(getContext(), R.string.tPresenceCannotBeChanged, Toast.LENGTH_LONG);
            toast.show();
        } else {
            Log.d(TAG, "Change presence status dialog! Number of registered IMPS accs: " + accCtrl.getActiveImAccounts().size());
            firePresenterEvent(Events.OPEN_PRESENCE_CHANGE_SCR);
        }
    }

    void updateConversations() {
        // Refilters the provider, whose listener then fires SESSIONS_LOADING and SESSIONS_UPDATED;
        // safe to call before onCreate because of the null check.
        if (mDataProvider != null) mDataProvider.refilter();
    }

    public String getTitle() {
        // With presence on, the title is the status label, a space and the current presence note,
        // or the label and a trailing space when no presence is known; otherwise it is the text
        // messages label.
        if (mControllers.settings.getBool(ESetting.ImPresence)) {
            final OwnPresence currentPresence = mControllers.presence.getPresence();
            return getString(R.string.tMyPresenceStatus) + " " + (currentPresence != null ? currentPresence.getPresenceNote(getContext()) : "");
        }
        return getContext().getString(R.string.tTextMessages);
    }

    public int getPresenceIcon() {
        // Returns 0 when presence is disabled or not yet known, so callers must treat 0 as no
        // icon.
        if (mControllers.settings.getBool(ESetting.ImPresence) && mControllers.presence.getPresence() != null) {
            return mControllers.presence.getPresence().getStatus().getIconResourceId();
        }
        return 0;
    }

    public ISimpleDataProvider<ConversationListItemData> getDataProvider() {
        return mDataProvider;
    }

    void listItemClicked(int listItemPosition) {
        final ConversationListItemData item = mDataProvider.getItemAt(listItemPosition);

        Bundle data = new Bundle(1);
        // Items of type -10 are sent with their id under CHAT_ROOM and every other item under
        // CONVERSATION_ID, so the details screen can tell which store to look the id up in.
        if (item.type == -10)
            data.putLong("CHAT_ROOM", item.id);
        else
            data.putLong("CONVERSATION_ID", item.id);

        firePresenterEvent(ConversationListPresenter.Events.GO_TO_SESSION_DETAILS, data);
    }

    Account getSMSAccount() {
        // Picks an account automatically only when exactly one active SMS account exists; with
        // none or several it stays null until finishAccountSelection sets it, and once set it is
        // returned without querying again.
        if (mSMSAccount == null) {
            List<Account> smsAccounts = mControllers.accounts.getActiveAccountsWithEnabledSMS(EAccountType.Sip, EAccountType.SmsApi);
            if (smsAccounts.size() == 1) {
                mSMSAccount = smsAccounts.get(0);
            }
        }
        return mSMSAccount;
    }

    void deleteSession(final int listIndex) {
        final ConversationListItemData conversationListItemData = mDataProvider.getItemAt(listIndex);
        // Chat rooms are handled off the caller's thread; the room is read again from the
        // repository by id, and a room already gone is skipped.
        if (conversationListItemData.isChatRoom) {
            offloadLightWork(() -> {
                        ChatRoom chatRoom = mControllers.im.getImData().getChatRoomRepo().getChatRoom(conversationListItemData.id);
                        if (chatRoom != null) {
                            // An owner destroys the room on the server first; for owners and
                            // non-owners alike, the local record is then deleted.
                            if (chatRoom.isUserOwner())
                                mControllers.im.getChatApi().getChatRoomApi().destroyRoom(chatRoom.getChatKey());
                            mControllers.im.getImData().getChatRoomRepo().deleteChatRoom(chatRoom);
                        }
                    }
            );
        } else {
            // Plain conversations are removed synchronously on the calling thread.
            ImConversationData conversation = mControllers.im.getImData().getConversationById(conversationListItemData.id);
            mControllers.im.getImData().removeConversation(conversation);
        }
        // The toast fires right away, without waiting for the offloaded chat room work to finish.
        firePresenterEvent(ConversationListPresenter.Events.SHOW_TOAST, getString(R.string.tSessionDeleted));
    }

    void leaveSession(final int listIndex) {
        final ConversationListItemData conversationListItemData = mDataProvider.getItemAt(listIndex);
        // Unlike deleteSession, the chat room branch does not delete the local room record: owners
        // destroy the room and others leave it, while plain conversations are removed just as in
        // deleteSession.
        if (conversationListItemData.isChatRoom) {
            offloadLightWork(() -> {
                        ChatRoom chatRoom = mControllers.im.getImData().getChatRoomRepo().getChatRoom(conversationListItemData.id);
                        if (chatRoom != null) {
                            if (chatRoom.isUserOwner())
                                mControllers.im.getChatApi().getChatRoomApi().destroyRoom(chatRoom.getChatKey());
                            else
                                mControllers.im.getChatApi().getChatRoomApi().leaveRoom(chatRoom.getChatKey());
                        }
                    }
            );
        } else {
            ImConversationData conversation = mControllers.im.getImData().getConversationById(conversationListItemData.id);
            mControllers.im.getImData().removeConversation(conversation);
        }
        firePresenterEvent(ConversationListPresenter.Events.SHOW_TOAST, getString(R.string.tSessionDeleted));
    }

    boolean isUserChatRoomOwner(final int listIndex) {
        final ConversationListItemData conversationListItemData = mDataProvider.getItemAt(listIndex);
        // Reads the flag cached in the list item, not the repository, so it reflects the state at
        // the last refilter.
        return conversationListItemData.isUserOwner;
    }

    boolean isChatRoomLeft(final int listIndex) {
        final ConversationListItemData conversationListItemData = mDataProvider.getItemAt(listIndex);
        // True only when the cached item state is LEFT.
        return conversationListItemData.state == ChatRoomState.LEFT;
    }

    void viewContactForSession(int listIndex) {
        ConversationListItemData conversationListItemData = mDataProvider.getItemAt(listIndex);
        ImConversationData conversation = mControllers.im.getImData().getConversationById(conversationListItemData.id);
        // Conversation type 1 opens the XMPP buddy display; every other type opens the general
        // contact display with the same bundle.
        if (conversation.getType() == 1) {
            firePresenterEvent(Events.SHOW_XMPP_BUDDY_DISPLAY, getContactInfo(conversation));

        } else {
            firePresenterEvent(Events.SHOW_CONTACT_DISPLAY, getContactInfo(conversation));
        }
    }

    private Bundle getContactInfo(ImConversationData conversation) {
        final Bundle data = new Bundle();
        data.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES);
        // The participants string is used directly as the new-style buddy key for the lookup.
        final String participant = conversation.getParticipants();
        Buddy buddy = mControllers.buddy.getBuddyByNewKey(participant);
        // XMPP buddies are passed by buddy key and SIP buddies by contact id; when no buddy
        // matches, the bundle carries only CONTACT_TYPE.
        if (buddy instanceof XmppBuddy) {
            data.putString("CONTACT_SUB_TYPE", "XMPPBuddy");
            data.putString("KEY_BUDDY_ID", ImpsUtils.getBuddyKey(buddy));
        } else if (buddy instanceof SipBuddy) {
            data.putString("CONTACT_SUB_TYPE", "SIPBuddy");
            data.putString("CONTACT_ID", ((SipBuddy) buddy).getContactId());
        }
        return data;
    }

    public void finishAccountSelection(final int accountId) {
        final Account smsAccount = mControllers.accounts.getAccount(accountId);
        // An unknown account id leaves the cached SMS account unchanged and fires no event.
        if (smsAccount != null) {
            mSMSAccount = smsAccount;
            firePresenterEvent(Events.SHOW_CONTACT_SELECTOR, 100);
        }
    }

    boolean isSessionTypeIM() {
        // Filter values 0, 1 and 2 map to the IM, SMS and chat room tabs in these three checks and
        // in onSettingsChanged.
        return ( mDataProvider.getFilterType() == 0 );
    }

    boolean isSessionTypeSMS() {
        return ( mDataProvider.getFilterType() == 1 );
    }

    boolean isSessionTypeChatRoom() {
        return ( mDataProvider.getFilterType() == 2 );
    }

    @Override
    public void onConversationAdded(ImConversationData conv) {
        updateConversations();
    }

    @Override
    public void onMessageAdded(Long convId, InstantMessageData data) {
        // A new message only signals the view here; the list itself is refilled through the other
        // callbacks or the provider.
        firePresenterEvent(Events.MESSAGE_RECEIVED);
    }

    @Override
    public void onConversationRemoved(ImConversationData conv) { updateConversations(); }

    @Override
    public void onMessageRemoved(InstantMessageData message) { updateConversations(); }

    @Override
    public void onBulkMessagesRemoved(List<InstantMessageData> messages) { updateConversations(); }

    @Override
    public void onMessageUpdated(InstantMessageData msg) {
        updateConversations();
    }

    @Override
    public void onConversationUpdated(Long conversationId) { updateConversations(); }

    @Override
    public void onMessagesMarkedRead(Integer convId) {
        updateConversations();
    }

    @Override
    public void onMessagesRead(List<InstantMessageData> data) {
        updateConversations();
    }

    @Override
    public void onConversationMarkedRead(ImConversationData c) {
        updateConversations();
    }

    /**
     * Bulk additions, message list updates and owner changes are ignored and do not refilter the
     * list.
     */
    @Override
    public void onBulkConversationsAdded(HashMap<Long, ImConversationData> convId) { }

    @Override
    public void onMessagesUpdated(List<InstantMessageData> lastMessages) { }

    @Override
    public void onBulkMessagesAdded(HashMap<Long, InstantMessageData> messages) { }

    @Override
    public void onOwnerChanged() {}

    @Override
    public void onOwnerIsChanged() {}

    @Override
    public void onCounterUpdated() {
    }

    @Override
    public void onSubscriptionRequest() {
    }

    @Override
    public void onRemoteEndPresenceChanged(String accountId, String remoteUser, EPresenceStatus status, String note) {
        // Events for an unknown account id are dropped.
        final Account accountImpl = mControllers.accounts.getAccount(accountId);
        if (accountImpl != null) {
            // Rebuilds the buddy key from the account type, the account's user@domain and the
            // remote user, then refilters only when a conversation with exactly that participant
            // key exists, so presence changes of other users cost nothing.
            final String buddyKey = BuddyKeyUtils.getNewBuddyKey(accountImpl.getType(), ImpsUtils.getUserAtDomainForAccount(accountImpl), remoteUser);
            if (Controllers.get().im.getImData().getConversationByParticipants(buddyKey) != null) {
                updateConversations();

            }
        }
    }

    @Override
    public void onPresenceUpdate(OwnPresence oldValue, OwnPresence newValue) {
        // Own presence changes only notify the view, which can refresh the title and icon through
        // getTitle and getPresenceIcon.
        firePresenterEvent(Events.PRESENCE_UPDATE);
    }

    @Override
    public void onPrimaryAccountChanged(Account primary) { }

    @Override
    public void onVpnConnectionFailed(final int errorType, String errorMsg) { }

    /**
     * The contacts stream is subscribed on the io scheduler and throttled to its last emission in
     * each one-second window, so this runs off the main thread; the refilter is posted to the main
     * looper. Only the SMS tab (filter 1) is refreshed, since contact names matter there.
     */
    private void onContactListChanged() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            if (getCurrentFilterType() == 1)
                updateConversations();
        });
    }

    @Override
    public void onAccountStatusChanged(Account existing, boolean removed) {
        // Account status and account list changes can change which conversations the provider
        // shows, so both refilter.
        updateConversations();
    }

    @Override
    public void onAccountsChanged(AccountsChangeInfo changeInfo) {
        updateConversations();
    }

    @Override
    public void onAccountVMNumberChanged(VoiceMail existing) {
    }

    @Override
    public void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType eBuddyFilter) {
    }

    @Override
    public void onBuddyListUpdated() {
    }

    @Override
    public void onBuddyPresenceChanged(Buddy buddy) {
    }

    @Override
    public void onBuddyRequestNumberChanged(int existing, int addition) {
    }

    @Override
    public void onSettingsChanged(Set<ESetting> changedSettings) {
        // When the tab being shown is switched off, the filter moves to the other tab: IM with
        // presence disabled goes to SMS (1), and SMS with SMS disabled goes to IM (0). Other
        // combinations keep the current filter.
        if(changedSettings.contains(ESetting.ImPresence) || changedSettings.contains(ESetting.Sms)) {
            if(isSessionTypeIM() && !mControllers.settings.getBool(ESetting.ImPresence)) {
                setCurrentFilterType(1);
            } else if(isSessionTypeSMS() && !mControllers.settings.getBool(ESetting.Sms)) {
                setCurrentFilterType(0);
            }
        }
    }

    @Override
    public void onMessagesFetched() { }

    int getMessageDelFailedErrorTime() {
        // Derived as (setting minus 2) times 1000 plus 10, capped at MAX_ERROR_DISPLAY_TIME: a
        // setting of 5 gives 3010, and 12 gives 10010, which is capped to 10000.
        int msgDelErrorDisplayTime = mControllers.settings.getInt(ESetting.MsgDelErrorDisplayTime);
        msgDelErrorDisplayTime = (msgDelErrorDisplayTime - 2) * 1000 + 10;
        return (msgDelErrorDisplayTime > MAX_ERROR_DISPLAY_TIME)? MAX_ERROR_DISPLAY_TIME: msgDelErrorDisplayTime;
    }

    @Override
    public void onDataLoaded(boolean isEmpty) {
        Log.d(TAG, "onDataLoaded: ");
        // The isEmpty flag is not used; the view gets the same event for empty and non-empty
        // results.
        firePresenterEvent(Events.SESSIONS_UPDATED);
    }

    @Override
    public void onDataLoading() {
        firePresenterEvent(Events.SESSIONS_LOADING);
    }

    void updateLastVisibleItem(final int lastVisibleItem) {
        // The offset only grows: with offset 20, a last visible item of 15 loads nothing, while 20
        // or 25 stores that value and asks IM data for conversations by modification time from it.
        if (lastVisibleItem >= mCurrentOffset) {
            mCurrentOffset = lastVisibleItem;
            Controllers.get().im.getImData().getAllImConversationsByModTime(mCurrentOffset);
        }
    }

    boolean canSaveBuddy(int listIndex) {
        ConversationListItemData item = mDataProvider.getItemAt(listIndex);
        // Each check rejects the item: missing item, multi-user chat, SMS item, an unknown or
        // unregistered account for the item's conversation type. Otherwise saving is allowed only
        // when no buddy is linked yet.
        if (item == null) {
            return false;
        }
        if (item.isMultiUserChat) {
            return false;
        }
        if (item.isSMS) {
            return false;
        }
        Account accountImpl = Controllers.get().accounts.getAccountForUserAtDomain(
                item.accountId, ImpsUtils.getAccountTypeFromConversationType(item.type));
        if (accountImpl == null || !accountImpl.isRegistered()) {
            return false;
        }
        return !item.hasBuddy;
    }

    boolean canSaveContact(int listIndex) {
        ConversationListItemData item = mDataProvider.getItemAt(listIndex);
        // True only for SMS items whose sender has no matched contact.
        return item.isSMS && !item.isContactMatched();
    }

    boolean canAddToExisting(int listIndex) {
        Participant participant = getFirstParticipantBy(listIndex);
        // Requires a SIP or SMSAPI first participant and also every condition of canSaveBuddy.
        return participant != null &&
                (participant.getType() == Participant.EParticipantType.SIP || participant.getType() == Participant.EParticipantType.SMSAPI) &&
                canSaveBuddy(listIndex);
    }

    void handleSaveContact(int listIndex) {
        // The conversation lookup and bundle building run through offloadLightWork, and the event
        // is fired from there; the first participant must exist, since its remote address is read
        // without a null check.
        offloadLightWork(() -> {
            Participant buddy = getFirstParticipantBy(listIndex);
            Bundle bundle = new Bundle(4);
            bundle.putSerializable("SCREEN_ACTION", "ACTION_ADD");
            bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.CONTACTS);
            bundle.putString("CONTACT_PHONE_NUMBER", buddy.getRemoteAddress());
            bundle.putInt("PHONE_TYPE", getPhoneTypeForContacts(buddy.getRemoteAddress()));
            firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, bundle);
        });
    }

    private int getPhoneTypeForContacts(final String phoneNumber) {
        final boolean updateSoftphoneDbFeature = mControllers.settings.getBool(ESetting.HaveSoftphoneType);
        // Returns -999 only when HaveSoftphoneType is on and the number is not numeric, such as
        // "sip:abc"; a numeric number, or the feature off, gives 2.
        if (updateSoftphoneDbFeature && !Validator.isNumeric(phoneNumber)) {
            return -999;
        } else {
            return 2;
        }
    }

    void handleSaveBuddy(int listIndex) {
        final Participant buddy = getFirstParticipantBy(listIndex);
        // Adding an XMPP buddy while own presence is offline is refused with a toast before any
        // work is offloaded; SIP participants are not affected by this check.
        if (mControllers.presence.getPresence() != null && mControllers.presence.getPresence().isStatusOffline() && buddy != null && buddy.getType() == Participant.EParticipantType.XMPP) {
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tBuddyAddUnabledWhenOffline));
            return;
        }

        offloadLightWork(() -> {
            if (buddy != null) {
                Bundle data = new Bundle();
                // The owning account is resolved from the participant's account and the account
                // type encoded in its key; a null result only drops the nickname from the bundle.
                Account acc = Controllers.get().accounts.getAccountForUserAtDomain(buddy.getAccount(), BuddyKeyUtils.getAccountTypeFromBuddyKey(buddy.getKey()));
                if (acc != null) {
                    data.putString("ACCOUNT_NICKNAME", acc.getStr(EAccountSetting.Nickname));
                }
                // SIP participants open the contact editor as a new buddy with phone type -999,
                // and XMPP participants open the add-XMPP-buddy screen with the nickname under a
                // separate key; any other type fires nothing.
                if (buddy.getType() == Participant.EParticipantType.SIP) {
                    data.putSerializable("SCREEN_ACTION", "ACTION_ADD");
                    data.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES);
                    data.putString("CONTACT_PHONE_NUMBER", buddy.getRemoteAddress());
                    data.putInt("PHONE_TYPE", -999);
                    firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, data);
                } else if (buddy.getType() == Participant.EParticipantType.XMPP) {
                    data.putString("KEY_PHONE_NUMBER", buddy.getRemoteAddress());
                    if (acc != null) {
                        data.putString("KEY_ACCOUNT_NICKNAME", acc.getStr(EAccountSetting.Nickname));
                    }
                    firePresenterEvent(Events.GO_TO_ADD_XMPP_BUDDY_SCREEN, data);
                }
            }
        });
    }

    void handleAddToExisting(String contactId, int listIndex) {
        Participant buddy = getFirstParticipantBy(listIndex);
        // Only SIP and SMSAPI participants are handled; for others the call does nothing, matching
        // the type check in canAddToExisting.
        if (buddy != null && (buddy.getType() == Participant.EParticipantType.SIP || buddy.getType() == Participant.EParticipantType.SMSAPI)) {
            Bundle bundle = new Bundle(7);
            Account acc = Controllers.get().accounts.getAccountForUserAtDomain(buddy.getAccount(), BuddyKeyUtils.getAccountTypeFromBuddyKey(buddy.getKey()));
            if (acc != null) {
                bundle.putString("ACCOUNT_NICKNAME", acc.getStr(EAccountSetting.Nickname));
            }
            // Opens the editor on the existing contact given by contactId and passes the
            // participant's address to be added to it.
            bundle.putSerializable("SCREEN_ACTION", "ACTION_EDIT");
            bundle.putString("CONTACT_ID", contactId);
            bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES);
            bundle.putString("CONTACT_PHONE_NUMBER", buddy.getRemoteAddress());
            bundle.putInt("PHONE_TYPE", -999);
            firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, bundle);
        }
    }

    @Nullable
    private Participant getFirstParticipantBy(int listIndex) {
        Participant buddy = null;
        // Returns null when the list item or its conversation is missing or the parsed participant
        // set is empty; otherwise returns the first participant of the set parsed from the
        // conversation's participants string.
        final ConversationListItemData itemData = mDataProvider.getItemAt(listIndex);

        if (itemData != null) {
            ImConversationData conv = mControllers.im.getImData().getConversationById(itemData.id);

            if (conv != null) {
                ParticipantsSet buddies = new ParticipantsSet(conv.getParticipants());
                if (buddies.iterator().hasNext()) {
                    buddy = (Participant) buddies.iterator().next();
                }
            }
        }
        return buddy;
    }

    public boolean isImTabVisible() {
        return mControllers.settings.getBool(ESetting.ImPresence);

    }

    public boolean isSMSTabVisible() {
        return mControllers.settings.getBool(ESetting.Sms);
    }

    /**
     * The observable emits the current SMS tab state at once, then again on every Sms setting
     * change. On disposal the settings observer is detached.
     */
    public Observable<Boolean> getIsSmsTabVisibleObservable() {
        return Observable.create(emitter -> {
            emitter.onNext(isSMSTabVisible());
            final ISettingsObserver observer = new ISettingsObserver() {
                @Override
                public void onSettingsChanged(Set<ESetting> changedSettings) {
                    // A change that arrives after disposal makes the observer detach itself
                    // instead of emitting.
                    if (emitter.isDisposed()) {
                        mControllers.settings.detachObserver(this);
                        return;
                    }

                    emitter.onNext(isSMSTabVisible());
                }
                @Override
                public void onOwnerChanged() {}
            };
            mControllers.settings.attachObserver(observer, EnumSet.of(ESetting.Sms));
            emitter.setCancellable(() -> mControllers.settings.detachObserver(observer));
        });
    }

    public boolean isChatRoomTabVisible() {
        return mControllers.settings.getBool(ESetting.FeaturePersistentChatRooms);

    }

    boolean isFilterBarVisible() {
        // Counts the visible tabs; for example IM and SMS on with chat rooms off gives 2, so the
        // bar shows, while a single visible tab hides it.
        return (isImTabVisible() ? 1 : 0) +
                (isSMSTabVisible() ? 1 : 0) +
                (isChatRoomTabVisible() ? 1 : 0)
                > 1;
    }

    public boolean isWifiOnlyRegistration() {
        return mControllers.settings.getBool(ESetting.FeatureWifiOnlyRegistration);
    }

    public boolean noWiFiConnectivity() {
        // True for every connection type the network module reports other than WIFI.
        return BriaGraph.INSTANCE.getNetworkModule().getConnectionType() != INetworkObserver.ENetworkType.WIFI;
    }

}
