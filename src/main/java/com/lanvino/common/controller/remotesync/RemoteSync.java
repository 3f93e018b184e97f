/*
 * Keeps the app's local instant-message store in step with a remote sync server reached through
 * the SIP SDK's remote-sync API. One lazily created instance registers for account, SMS API and
 * new-conversation events and installs itself as the store's remote storage; it opens a connection
 * only after onStackManagerInitialized supplies the API and handleConnection finds syncable
 * accounts. Outgoing requests go straight to the server only in the Connected state; otherwise
 * they are parked in RemoteSyncQueue and flushed when onConnectionState reports the connection.
 * Server callbacks turn remote items into local messages, creating missing conversations and
 * parking their messages until flushMessages can attach them, then notify the shared observer
 * list.
 */
package com.lanvino.common.controller.remotesync;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Pair;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.accounts.smsapi.IAccountsSmsApiObserver;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.im.IImRemoteStorage;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.refactoring.BuddyKeyUtils;
import com.lanvino.common.controller.im.refactoring.IImData;
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData;
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.provisioning.core.EProvisioningState;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.counterpath.sdk.SipRemoteSync;
import com.counterpath.sdk.SipRemoteSyncApi;
import com.counterpath.sdk.handler.SipRemoteSyncHandler;
import com.counterpath.sdk.pb.Remotesync;
import com.counterpath.sdk.pb.WebSocketSettings;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * One object both receives the SDK's remote-sync events through the handler interface and is
 * called by the IM data layer to upload new and changed messages and conversations, so state such
 * as the connection state and the parked-message map is shared between the two directions.
 */
public class RemoteSync implements SipRemoteSyncHandler,
        IAccountsCtrlObserver, IRemoteSync, IImRemoteStorage, IAccountsSmsApiObserver {

    private static final String TAG = "RemoteSync";

    /**
     * Only Connected counts as connected in isConnected; in every other state the request methods
     * hand their work to mRemoteSyncQueue instead of sending it.
     */
    enum ERemoteSyncState {
        None,
        Connecting,
        Connected,
        Disconnected,
        Failed
    }

    /**
     * volatile so that the unlocked first check in getInstance never sees a partly built instance.
     */
    private static volatile RemoteSync mInstance;
    /**
     * Static, so observers attached to one instance stay attached after destroyInstance and a
     * later getInstance builds a new instance.
     */
    private static SyncObservableDelegate<IRemoteSyncObserver> observers = new SyncObservableDelegate<>();
    /**
     * Replaced by a fresh object on each openConnection; while null, every request method returns
     * without sending or queueing once it is past the connection check.
     */
    private SipRemoteSync mRemoteSync;
    private static final Object mInitializerLock = new Object();
    private IController mController;
    private IAccountsCtrlActions mAccountsCtrl;

    private IImData mImData;
    /**
     * Server-reported offset, zero until onTimestampDelta arrives; convertImToSyncableMessage adds
     * it to each uploaded timestamp.
     */
    private long mClockDiff;

    /**
     * The first caller builds the instance with the base controller; later calls return that same
     * instance whatever manager they pass, until destroyInstance clears it.
     */
    public static RemoteSync getInstance(SipStackManager sipStackManager) {
        if (mInstance == null) {
            synchronized (mInitializerLock) {
                if (mInstance == null)
                    mInstance = new RemoteSync(Controllers.get().base, sipStackManager);
            }
        }
        return mInstance;
    }

    protected IImData getImData() {
        return mImData;
    }

    @Override
    public void attachObserver(IRemoteSyncObserver l) {
        observers.attachObserver(l);
    }

    @Override
    public void detachObserver(IRemoteSyncObserver o) {
        observers.detachObserver(o);
    }

    /**
     * Every fire method below goes through this one delegate, so each attached observer receives
     * every notification.
     */
    private void notifyObserver(INotificationAction<IRemoteSyncObserver> a) {
        observers.notifyObserver(a);
    }

    /**
     * Used here for the feature flag, per-conversation timers keyed by remote key, the
     * already-started flag around conversation fetches and pending runnables cleared on
     * disconnect.
     */
    private final RemoteSyncUtil mRemoteSyncUtil;
    private Handler mHandler;
    /**
     * Stays null until onStackManagerInitialized; handleConnection returns early while it is null,
     * so no connection can open before the stack is ready.
     */
    private SipRemoteSyncApi mRemoteSyncApi;

    /**
     * Holds requests made while not connected; onConnectionState flushes it right after the
     * connection comes up.
     */
    private final RemoteSyncQueue mRemoteSyncQueue;

    /**
     * Construction registers for account and SMS API events and subscribes to new conversations,
     * but never connects; connecting waits for onStackManagerInitialized.
     */
    private RemoteSync(IController controller, SipStackManager stackManager) {
        mController = controller;
        mRemoteSyncUtil = new RemoteSyncUtil();

        // A disabled feature only logs here; the object is still fully wired, and the later
        // request and connection paths check the flag again.
        if (!RemoteSyncUtil.checkFeature()) {
            Log.d(TAG, "feature disabled");
        }

        mAccountsCtrl = (IAccountsCtrlActions) mController.getAccountsCtrl().getEvents();
        mController.getAccountsCtrl().getObservable().attachObserver(this);
        mAccountsCtrl.getAccountsSmsApi().attachObserver(this);
        mRemoteSyncUtil.initialize();
        mHandler = new Handler(Looper.getMainLooper());
        mRemoteSyncQueue = new RemoteSyncQueue(this);
        // mImData must be set before updateSyncableAccounts below, which writes the syncable
        // account keys into it.
        mImData = Controllers.get().im.getImData();
        // Registers this object with the IM data layer as its remote storage, the IImRemoteStorage
        // role this class implements.
        mImData.setRemoteStorage(this);
        updateSyncableAccounts();

        Log.d(TAG, "setImData");
        if (mOnListConversationsAddedDisposable != null)
            mOnListConversationsAddedDisposable.dispose();
        // Shared by the map step on an io thread and the debounced consumer on a computation
        // thread, so every access synchronizes on the list itself.
        final ArrayList<ImConversationData> imConversationsTempList = new ArrayList<>();
        final RemoteSync self = this;
        // Conversations added for registered accounts collect in imConversationsTempList across
        // emissions. The 500 ms debounce sends one fetch for a burst, and the consumer takes a copy
        // of the collected list, not the emitted one, and clears it. Fetching comes before
        // flushing, and flushing attaches messages parked until their conversation existed.
        mOnListConversationsAddedDisposable = mImData.getObservableOnListConversationsAdded()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(new Function<List<ImConversationData>, List<ImConversationData>>() {
                    @Override
                    public List<ImConversationData> apply(List<ImConversationData> list) throws Exception {
                        // A conversation is collected only when the account found from its account
                        // id and conversation type exists and is registered; others are dropped
                        // and never fetched through this path.
                        for (ImConversationData data : list) {
                            Log.d(TAG, "conversation id: " + data.getId());

                            EAccountType accountType = ImpsUtils.getAccountTypeFromConversationType(data.getType());
                            Account account = Controllers.get().accounts.getAccountForUserAtDomain(data.getAccountId(), accountType);
                            if (account != null && account.isRegistered()) {
                                synchronized (imConversationsTempList) {
                                    imConversationsTempList.add(data);
                                }
                            }
                        }
                        // Returns the shared collecting list, not a copy, so debounce passes along
                        // the same object each time and the consumer works on its own snapshot of
                        // it.
                        return imConversationsTempList;
                    }
                })
                .debounce(500, TimeUnit.MILLISECONDS, Schedulers.computation())
                .subscribe(new Consumer<List<ImConversationData>>() {
                               @Override
                               public void accept(List<ImConversationData> list) throws Exception {
                                   Log.d(TAG, "list size: " + list.size());
                                   final ArrayList<ImConversationData> pending;
                                   synchronized (imConversationsTempList) {
                                       Log.d(TAG, "imConversationsTempList size: " + imConversationsTempList.size());
                                       pending = new ArrayList<>(imConversationsTempList);
                                       imConversationsTempList.clear();
                                   }
                                   self.fetchConversations(pending);
                                   self.flushMessages(pending);
                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // An error ends the RxJava subscription, so conversations added
                                // after it are no longer collected, fetched or flushed.
                                Log.e(TAG, "Throwable " + throwable.getMessage());
                            }
                        });
    }

    /**
     * Obtains the remote-sync API from the stack's phone object and then tries to connect with the
     * current accounts.
     */
    public void onStackManagerInitialized(@NonNull SipStackManager mStackMgr) {
        mRemoteSyncApi = SipRemoteSyncApi.get(mStackMgr.getSipPhone());
        handleConnection();
    }

    /**
     * Disconnects first so the SDK handler is removed before the observers and subscription are
     * released; clearing mInstance makes the next getInstance build a new object.
     */
    void destroyInstance() {
        Log.d(TAG, "shutDown()");
        disconnect();

        mController.getAccountsCtrl().getObservable().detachObserver(this);
        mAccountsCtrl.getAccountsSmsApi().detachObserver(this);

        if (mOnListConversationsAddedDisposable != null)
            mOnListConversationsAddedDisposable.dispose();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        mInstance = null;
    }

    /**
     * Runnables are removed even when the feature is off; the SDK handler removal shares
     * mLockOnRemoveHandler with the creation in openConnection so the two never interleave.
     */
    private void disconnect() {
        mRemoteSyncUtil.removeAllRunnables();

        if (!RemoteSyncUtil.checkFeature()) {
            Log.d(TAG, "feature disabled");
            return;
        }
        synchronized (mLockOnRemoveHandler) {
            if (mRemoteSyncApi != null){
                mRemoteSyncApi.removeHandler(this);
            }
        }
        if (mRemoteSync != null) {
            mRemoteSync.Disconnect();
        }
        // The state is set directly without waiting for a connection-state callback, and no
        // disconnected notification is fired from here.
        mRemoteSyncState = ERemoteSyncState.Disconnected;
    }

    /**
     * Guards creation of mRemoteSync and removal of this handler from the API.
     */
    private final Object mLockOnRemoveHandler = new Object();

    @Override
    public void onSetAccounts(SipRemoteSync sender, Remotesync.RemoteSyncEvents.SetAccountsEvent e) {
        Log.d(TAG, "onSetAccounts - " + "reqID:" + e.getRequestID());

        fireOnRegisterSmsApiAccount();
        fireOnSyncableAccountsChanged();
    }

    @Override
    public void onNotificationUpdate(SipRemoteSync sender, Remotesync.RemoteSyncEvents.NotificationUpdateEvent e) {
        Log.d(TAG, "onNotificationUpdate noOfItems: " + e.getItemsCount());

        for (Remotesync.RemoteSyncItem itemObj : e.getItemsList()) {
            if (itemObj.getItemType() == 0 ||
                    itemObj.getItemType() == 2) {
                // The local external id is the message-id half of the server unique id, so it
                // matches what convertImToSyncableMessage sent for either account type.
                final String msgIdFromServer = parseUid(itemObj.getUniqueID()).first;

                InstantMessageData existingIm = mImData.getMessageByExternalId(msgIdFromServer);

                // A known message is refreshed from the item and stored again only when it has a
                // database id; a remote deletion removes it locally rather than marking it.
                if (existingIm != null) {
                    existingIm.setSyncMe(false);
                    updateExistingMessage(existingIm, itemObj);
                    existingIm.setSyncRev(e.getRevision());

                    Log.d(TAG, "existingIm - read:" + itemObj.getItemRead() + ", deleted:" + itemObj.getItemDeleted()
                            + ", state:" + itemObj.getState() + ", from:" + itemObj.getFrom() + ", to: " + itemObj.getTo());
                    if (existingIm.getId() != null) {
                        if (itemObj.getItemDeleted())
                            mImData.removeMessage(existingIm);
                        else
                            mImData.updateMessage(existingIm);
                    }
                    continue;
                }

                // An unknown message whose conversation was missing comes back with conversation
                // id -1 and is parked; it is added later by flushMessages, not here.
                InstantMessageData im = convertSyncableMessageToIm(itemObj);

                if (im != null) {
                    im.setSyncRev(e.getRevision());
                    im.setSyncMe(false);

                    Log.d(TAG, "newIM - read:" + itemObj.getItemRead() + ", deleted:" + itemObj.getItemDeleted()
                            + ", state:" + itemObj.getState() + ", from:" + itemObj.getFrom() + ", to: " + itemObj.getTo());
                    if (im.getConversationId() != null && im.getConversationId() != -1) {
                        mImData.addMessage(im);
                    }
                }
            }
        }

        fireOnFetchCompleted();
    }

    /**
     * The status follows the same rule as convertSyncableMessageToIm: if the item's to field
     * matches the own account string, 11 when read and 10 otherwise, else 2. For account
     * "xmpp:bob@host" with item type 0 the own string is "bob@host", so a to of "bob@host" is
     * taken as received.
     */
    private void updateExistingMessage(InstantMessageData im, Remotesync.RemoteSyncItem itemObj) {
        im.setDeleted(itemObj.getItemDeleted());
        im.setMessage(itemObj.getContent());
        im.setModTime(itemObj.getClientTimestamp());
        im.setServerId(itemObj.getServerID());

        String myAcctString = parseAccountSyncString(itemObj.getAccount(), itemObj.getItemType());
        final String to = itemObj.getTo();
        if (to.equals(myAcctString) || to.equals(ImpsUtils.removeDomainFromAddress(myAcctString))) {
            im.setStatus(itemObj.getItemRead() ? 11 : 10);
        } else {
            im.setStatus(2);
        }
    }

    @Override
    public void onSyncItemsComplete(SipRemoteSync sender, Remotesync.RemoteSyncEvents.SyncItemsCompleteEvent e) {
        Log.d(TAG, "onSyncItemsComplete");

        for (Remotesync.RemoteSyncItemUpdate deltaObj : e.getItemsList()) {
            if (deltaObj.getItemDeleted())
                continue;

            InstantMessageData existingIm = mImData.getMessageByExternalId(deltaObj.getClientID());
            if (existingIm != null) {
                // The server id must be stored before the queued update below runs, since
                // updateMessage only sends when the server id is positive and would otherwise
                // queue the message again.
                existingIm.setServerId(deltaObj.getServerID());
                existingIm.setSyncRev(e.getRevision());

                // serverId changed. if there is queued update then sync update
                if (mQueueOfMessagesToUpdate.contains(existingIm.getId())) {
                    mQueueOfMessagesToUpdate.remove(existingIm.getId());
                    updateMessage(existingIm);
                }

                // Written back to the store after the server id and revision, so both reach
                // storage in one update.
                existingIm.setSyncMe(false);
                mImData.updateMessage(existingIm);
            }
        }
    }

    @Override
    public void onUpdateItemComplete(SipRemoteSync sender, Remotesync.RemoteSyncEvents.UpdateItemCompleteEvent e) {
        Log.d(TAG, "onUpdateItemComplete");
        Remotesync.RemoteSyncItemUpdate deltaObj = e.getDelta();
        InstantMessageData existingIm = mImData.getMessageByExternalId(deltaObj.getClientID());
        if (existingIm == null) {
            return;
        }

        existingIm.setSyncMe(false);
        if (deltaObj.getItemDeleted()) {
            mImData.removeMessage(existingIm);
            return;
        }
        existingIm.setServerId(deltaObj.getServerID());
        existingIm.setSyncRev(e.getRevision());

        if (deltaObj.getPreexists()) {
            if (existingIm.isIncoming())
                existingIm.setStatus(deltaObj.getItemRead() ? 11 : 10);
        }
        mImData.updateMessage(existingIm);
    }

    @Override
    public void onFetchRangeComplete(SipRemoteSync sender, Remotesync.RemoteSyncEvents.FetchRangeCompleteEvent e) {
        Log.d(TAG, "onFetchRangeComplete noOfItems: " + e.getItemsCount());

        ArrayList<InstantMessageData> messagesList = new ArrayList<>();
        ArrayList<String> messagesIds = new ArrayList<>();

        // Declared outside the loop so that afterwards it holds the conversion of the final item,
        // possibly null, which decides the conversation handled below.
        InstantMessageData im = null;
        for (final Remotesync.RemoteSyncItem itemObj : e.getItemsList()) {
            im = convertSyncableMessageToIm(itemObj);
            if (im == null)
                continue;

            InstantMessageData existingIm = mImData.getMessageByExternalId(im.getExternalId());
            // the same message may appear more than once in a response
            if (messagesIds.contains(im.getExternalId()))
                continue;
            messagesIds.add(im.getExternalId());

            // skip messages already stored or without an existing conversation
            if (existingIm == null && im.getConversationId() > 0) {
                im.setSyncMe(false);
                messagesList.add(im);
            }
        }
        // Removes the entry fetchRangeRevision registered with setTimer for this remote key;
        // fetchRangeRevision returns early while mRemoteSyncUtil contains that key, so this lets a
        // later range fetch for the conversation go out.
        if (im != null) {
            ImConversationData conversationData = mImData.getConversationById(im.getConversationId());
            if (conversationData != null)
                mRemoteSyncUtil.removeTimer(conversationData.getRemoteKey());
        }
        if (!messagesList.isEmpty())
            mImData.addMessages(messagesList);

        // Fires whether or not any message was added.
        fireOnFetchRangeCompleted();
    }

    @Override
    public void onFetchConversationComplete(SipRemoteSync sender, Remotesync.RemoteSyncEvents.FetchConversationsCompleteEvent e) {
        Log.d(TAG, "onFetchConversationComplete");
        mRemoteSyncUtil.setIsAlreadyStarted(false);

        ArrayList<InstantMessageData> messagesList = new ArrayList<>();
        ArrayList<InstantMessageData> messagesReadList = new ArrayList<>();
        ArrayList<Integer> unreadMessageCounts = new ArrayList<>();

        int unreadMessageCount = 0;
        // Each thread's latest message is converted; threads without a real conversation id, with
        // no stored conversation, or belonging to a group chat are skipped before any count is
        // stored.
        for (Remotesync.RemoteSyncConversationThreadItem threadItem : e.getItemsList()) {
            if (threadItem.getLatestMessage() == null) {
                Log.w(TAG, "onFetchConversationComplete - fetched conversation has no latest msg info.");
                continue;
            }
            InstantMessageData im = convertSyncableMessageToIm(threadItem.getLatestMessage());
            if (im == null)
                continue;

            InstantMessageData existingIm = mImData.getMessageByExternalId(im.getExternalId());
            if (im.getConversationId() == null || im.getConversationId() == -1) {
                continue;
            }
            ImConversationData conversationData = mImData.getConversationById(im.getConversationId());
            if (conversationData == null || conversationData.isGroupChat()) {
                continue;
            }

            // For example, a thread reporting 3 unread whose latest unread message is not stored
            // locally yet gets a stored count of 2, since adding that message locally accounts for
            // the third.
            if (existingIm == null && !im.isRead() && threadItem.getUnreadMessages() > 1) {
                // count one less when the latest unread message is not stored locally yet
                mImData.setRemoteSyncUnreadMessagesCount(conversationData.getId(), threadItem.getUnreadMessages()-1);
            } else {
                mImData.setRemoteSyncUnreadMessagesCount(conversationData.getId(), threadItem.getUnreadMessages());
            }
            unreadMessageCounts.add(threadItem.getUnreadMessages());

            unreadMessageCount += threadItem.getUnreadMessages();

            // A deleted latest message is not added; when the thread still has messages, a
            // revision-based range fetch with hole size 50 is asked for instead.
            if (im.getDeleted()) {
                if (threadItem.getTotalMessages() > 0)
                    fetchRangeRevision(conversationData.getId(), 50);
                continue;
            }

            // A message not stored yet is added; a stored unread message that the server reports
            // read goes to the batch marked read below; anything else is left as is.
            if (existingIm == null) {
                im.setSyncMe(false);
                messagesList.add(im);
            } else if (!existingIm.isRead() && im.isRead()) {
                im.setSyncMe(false);
                messagesReadList.add(im);
            }

            // Local unread messages in a thread the server reports as fully read are all marked
            // read, keeping the local state in line with the server.
            if (mImData.getUnreadMessagesForConversation(conversationData.getId()).size() > 0) {
                if (threadItem.getUnreadMessages() == 0) {
                    mImData.markMessagesRead(conversationData);
                }
            }
        }

        if (messagesList.size() > 0) {
            mImData.addMessages(messagesList);
        }

        if (messagesReadList.size() > 0) {
            mImData.markMessagesRead(messagesReadList);
        }

        // Fires only when the threads' unread counts sum above zero; threads reporting 0, 2 and 1
        // unread give 3, so observers are notified.
        if (unreadMessageCount > 0)
            fireOnFetchCompleted();
    }

    @Override
    public void onMessageCount(SipRemoteSync sender, Remotesync.RemoteSyncEvents.MessageCountEvent e) {
        Log.d(TAG, "onMessageCount");
    }

    @Override
    public void onError(SipRemoteSync sender, Remotesync.RemoteSyncEvents.OnErrorEvent e) {
        Log.d(TAG, "onError - reqID:" + e.getRequestID() + " " + e.getErrorCode() + ": " + e.getErrorMessage());

        if (!RemoteSyncUtil.checkFeature())
            return;

        if (!mAccountsCtrl.getActiveSyncableXmppAccounts().isEmpty()) {
            fireOnSyncError(e.getErrorCode(), e.getErrorMessage());
        }
    }

    @Override
    public void onConnectionState(SipRemoteSync sender, Remotesync.RemoteSyncEvents.ConnectionStateEvent e) {
        Log.d(TAG, "onConnectionState: new state:" + getConnectionStateAsString(e.getCurrentState()) + " prev state:" + getConnectionStateAsString(e.getPreviousState()));

        if (e.getCurrentState() == 2) { // connected
            // Set before setAccounts and the queue flush, since setAccounts would otherwise see a
            // non-connected state and queue the request again.
            mRemoteSyncState = ERemoteSyncState.Connected;

            // Every SMS API account is sent here regardless of whether it is enabled, together
            // with the active syncable XMPP accounts.
            List<Account> accounts = mAccountsCtrl.getAccounts(acc -> acc.getType() == EAccountType.SmsApi);
            accounts.addAll(mAccountsCtrl.getActiveSyncableXmppAccounts());

            setAccounts(accounts);
            fireOnConnected();
            mRemoteSyncQueue.flushPendingItems();
            // Starts a full conversation fetch from offset 0 after the queued work has been
            // flushed.
            fetchConversations(0);
        } else if (e.getCurrentState() == 1) {
            mRemoteSyncState = ERemoteSyncState.Connecting;
        } else if (e.getCurrentState() == 0) {
            mRemoteSyncState = ERemoteSyncState.Disconnected;
            fireOnDisconnected();
        } else if (e.getCurrentState() == 3) {
            mRemoteSyncState = ERemoteSyncState.Failed;
            fireOnDisconnected();
        }
    }

    @Override
    public void onTimestampDelta(SipRemoteSync sender, Remotesync.RemoteSyncEvents.TimestampDeltaEvent e) {
        Log.d(TAG, "new difference: " + e.getTimestampDelta());
        mClockDiff = e.getTimestampDelta();
    }

    @Override
    public void fetchConversations(int startIdx) {
        if (!isConnected()) {
            mRemoteSyncQueue.addPendingFetchConversations(startIdx);
            return;
        }

        if (mRemoteSync == null) {
            return;
        }

        Log.d(TAG, "fetching conversations, offset: " + startIdx);

        if (mRemoteSyncUtil.isAlreadyStarted()) {
            return;
        }

        // The accounts are those of SMS API type plus active syncable XMPP ones; with none,
        // nothing is sent and the timer is not set.
        List<Account> accounts = mAccountsCtrl.getAccounts(acc -> acc.getType() == EAccountType.SmsApi);
        accounts.addAll(mAccountsCtrl.getActiveSyncableXmppAccounts());

        if (!RemoteSyncUtil.checkFeature()) {
            return;
        }

        if (accounts.isEmpty()) {
            return;
        }

        mRemoteSyncUtil.setTimer();

        mRemoteSync.fetchConversations(0, 0, 50, startIdx);
    }

    @Override
    public void fetchConversations(@NonNull ArrayList<ImConversationData> convIds) {
        if (!isConnected()) {
            mRemoteSyncQueue.addPendingFetchConversations(convIds);
            return;
        }
        if (mRemoteSync == null) {
            return;
        }

        if (mRemoteSyncUtil.isAlreadyStarted()) {
            return;
        }

        if (convIds.size() == 0) {
            // no conversations, nothing to fetch
            return;
        }

        Log.d(TAG, "fetching list of conversations");

        List<Account> accounts = mAccountsCtrl.getAccounts(acc -> acc.getType() == EAccountType.SmsApi);
        accounts.addAll(mAccountsCtrl.getActiveSyncableXmppAccounts());

        if (!RemoteSyncUtil.checkFeature()) {
            return;
        }

        if (accounts.isEmpty()) {
            return;
        }

        mRemoteSyncUtil.setTimer();

        ArrayList<String> strings = new ArrayList<>();
        // Each conversation goes to the server as its conversation ID from createConversationID.
        for (ImConversationData conversationData : convIds) {
            strings.add(createConversationID(conversationData));
        }
        mRemoteSync.fetchConversations(strings);
    }

    @Override
    public void fetchRangeRevision(long conversationDbId, int holeSize) {
        if (!isConnected()) {
            mRemoteSyncQueue.addPendingFetchRangeRevision(conversationDbId, holeSize);
            return;
        }
        if (mRemoteSync == null) {
            return;
        }

        ImConversationData conversationData = mImData.getConversationById(conversationDbId);
        if (conversationData == null) {
            Log.e(TAG, "Cannot find conversation for given id: " + conversationDbId);
            return;
        }

        if (conversationData.isGroupChat()) {
            // group chats are not synced
            return;
        }
        if (mRemoteSyncUtil.contains(conversationData.getRemoteKey())) {
            return;
        }

        if (mRemoteSyncUtil.remoteSyncEnabled(conversationData)) {
            String account = createAccountSyncString(conversationData.getAccountId(), ImpsUtils.getAccountTypeFromConversationType(conversationData.getType()));
            String conversationId = createConversationID(conversationData);

            List<Integer> itemTypes = new ArrayList<>();
            // One item type is requested: 2 for SMS conversations, 0 for the rest, matching the
            // types convertImToSyncableMessage uploads.
            if (conversationData.isSMSType()) {
                itemTypes.add(2);
            } else {
                itemTypes.add(0);
            }

            // A positive hole size selects revision-based fetching, so the call with 50 from
            // onFetchConversationComplete uses it and a hole size of 0 does not.
            boolean shouldUseRevision = holeSize > 0;
            mRemoteSyncUtil.setTimer(conversationData.getRemoteKey());
            mRemoteSync.fetchRangeRevision(0, 0, itemTypes, conversationId, account, true, 50, holeSize, shouldUseRevision);
        }
    }

    @Override
    public void getMessageCount(Account account) {
        if (!isConnected()) {
            mRemoteSyncQueue.addPendingGetMessagesCount(account);
            return;
        }
        if (mRemoteSync == null) {
            return;
        }

        ArrayList<Integer> itemTypes = new ArrayList<>();
        if (account.getType() == EAccountType.SmsApi)
            itemTypes.add(2);
        else
            itemTypes.add(0);

        mRemoteSync.getMessageCount(createAccountSyncString(account), itemTypes);
    }

    /**
     * Starts as None, so every request made before the first successful connection is queued.
     */
    private ERemoteSyncState mRemoteSyncState = ERemoteSyncState.None;

    /**
     * Needs a non-empty list, since the first account supplies the log name and all connection
     * settings; only the SMS API list or the combined list from handleConnection and
     * handleAppInBackground is passed in.
     */
    private void openConnection(@NonNull final List<Account> accounts) {
        Log.d(TAG, "openConnection acc: " + accounts.get(0).getStr(EAccountSetting.Nickname));

        Remotesync.RemoteSyncSettings rss;

        // While a connection attempt runs and a client exists, a second call returns, so repeated
        // calls from the account loop in handleConnection open only one connection.
        if (mRemoteSyncState == ERemoteSyncState.Connecting && mRemoteSync != null) {
            Log.d(TAG, "connection attempt already in progress");
            return;
        }

        synchronized (mLockOnRemoveHandler) {
            // Each call builds a new SDK client with this object as its handler, under the same
            // lock disconnect uses to remove the handler.
            mRemoteSync = mRemoteSyncApi.Create(this);
        }
        String serverAddr = null;
        for (Account account : accounts) {
            String sync_addr = account.getStr(EAccountSetting.RemoteSyncServer);
            if (!TextUtils.isEmpty(serverAddr) && !TextUtils.equals(serverAddr, sync_addr)) {
                Log.e(TAG, "Not supported to have multiple sync servers: " + serverAddr + sync_addr);
                continue;
            }
            serverAddr = sync_addr;
        }

        rss = configureSettings(accounts.get(0));

        mRemoteSync.ConfigureSettings(rss);
        // Connecting is set before Connect so any handleConnection run during the attempt hits the
        // in-progress guard above.
        mRemoteSyncState = ERemoteSyncState.Connecting;
        mRemoteSync.Connect();
    }

    /**
     * Builds a key of the account type's string form, a bar and user@domain for each account with
     * remote sync enabled, registered or not; an account of user bob on domain host gives
     * "<type>|bob@host".
     */
    private void updateSyncableAccounts() {
        final Set<String> syncableAccounts = new HashSet<>();

        for (final Account account : mAccountsCtrl.getAccounts()) {
            if (account.getBool(EAccountSetting.RemoteSyncEnabled)) {
                final String accountStr = account.getType().toString() + "|" + account.getStr(EAccountSetting.UserName) + '@' + account.getStr(EAccountSetting.Domain);
                syncableAccounts.add(accountStr);
            }
        }
        mImData.updateSyncableAccounts(syncableAccounts);
    }

    /**
     * Only the given account goes into the settings; the full account list is sent by setAccounts
     * once the connection reports connected.
     */
    private Remotesync.RemoteSyncSettings configureSettings(final Account acc) {

        String sync_addr = acc.getStr(EAccountSetting.RemoteSyncServer);
        String sync_pass;

        if (RemoteSyncUtil.xmppPushEnabledWithNoProvisioning(acc)) {
            sync_pass = acc.getStr(EAccountSetting.Password);
            sync_addr = sync_addr + acc.getStr(EAccountSetting.UserName) + "@" + acc.getStr(EAccountSetting.Domain);
        } else {
            sync_pass = acc.getStr(EAccountSetting.RemoteSyncPassword);
        }

        Remotesync.RemoteSyncSettings rss = new Remotesync.RemoteSyncSettings();
        WebSocketSettings wss = new WebSocketSettings();
        wss.setWebSocketURL(sync_addr);
        wss.setLogJSONPayload(false);

        rss.setWebSocketSettings(wss);
        rss.setPassword(sync_pass);

        String accountStr = createAccountSyncString(acc);
        rss.addAccount(accountStr);
        return rss;
    }

    /**
     * Queued when not connected; once connected, an empty list disconnects instead of sending,
     * which is how removing the last syncable account stops syncing.
     */
    protected void setAccounts(List<Account> accounts) {
        if (!isConnected()) {
            mRemoteSyncQueue.addPendingSetAccounts(accounts);
            return;
        }
        if (mRemoteSync == null) {
            return;
        }

        Log.d(TAG, "setAccounts - sync acc size: " + accounts.size() + ", loggedIn: " + mRemoteSyncState.name());

        if (accounts.isEmpty()) {
            disconnect();
            return;
        }

        List<String> accountsString = new ArrayList<>(accounts.size());
        for (Account account : accounts) {
            accountsString.add(createAccountSyncString(account));
        }
        mRemoteSync.setAccounts(accountsString);
    }

    public boolean checkSyncAccounts() {
        return checkSyncAccounts(false);
    }

    /**
     * True when any SMS API account or active syncable XMPP account exists; with notify set,
     * observers hear only of the false case.
     */
    public boolean checkSyncAccounts(boolean notify) {
        List<Account> accounts = mAccountsCtrl.getAccounts(acc -> acc.getType() == EAccountType.SmsApi);
        accounts.addAll(mAccountsCtrl.getActiveSyncableXmppAccounts());

        final boolean res = !(accounts == null || accounts.isEmpty());

        if (notify && !res) {
            fireOnSyncAccountsDisabled();
        }

        return res;
    }

    @Override
    public void onAccountStatusChanged(final Account acc, boolean rereg) {
        if (acc.getType() == EAccountType.Xmpp && RemoteSyncUtil.checkFeature()) {
            checkSyncAccounts(true);
            Log.d(TAG, "onAccountStatusChanged " + acc.getStr(EAccountSetting.Nickname) + ", " + acc.getAccountStatus().name() + ", sync:" + acc.getBool(EAccountSetting.RemoteSyncEnabled) +
                    ", connOpened:" + mRemoteSyncState.name());

            handleConnection();
        }
    }

    /**
     * Needs the feature on, the API from onStackManagerInitialized and, when provisioning is
     * enabled, a provisioning login; any missing condition returns without change.
     */
    private void handleConnection() {
        Log.d(TAG, "handleConnection");

        Log.d(TAG, "handleConnection: mRemoteSyncApi: " + mRemoteSyncApi);
        if (!RemoteSyncUtil.checkFeature() || mRemoteSyncApi == null) {
            Log.d(TAG, "cannot handle connection, mRemoteSyncApi: " + mRemoteSyncApi);
            return;
        }

        if (((ISettingsCtrlActions) mController.getSettingsCtrl().getEvents()).getBool(ESetting.FeatureProvisioning)) {
            IProvisioningCtrlActions provision = (IProvisioningCtrlActions) mController.getProvisioningCtrl().getEvents();
            if (provision.getLoginState() != EProvisioningState.LoggedIn) {
                Log.d(TAG, "provisioning not logged in");
                return;
            }
        }

        // Every account sends the combined list. Each is opened when not connected; an SMS API
        // account opens with the SMS API account list, and only if it is not registered.
        List<Account> accounts = mAccountsCtrl.getActiveSyncableXmppAccounts();
        List<Account> accountsSmsApi = mAccountsCtrl.getAccounts(acc -> acc.getType() == EAccountType.SmsApi && acc.isEnabled());
        accounts.addAll(accountsSmsApi);

        // With no syncable accounts left, a connected client receives an empty list through
        // setAccounts and so disconnects.
        if (!accounts.isEmpty()) {
            for (Account acc : accounts) {
                if (acc.getType() == EAccountType.SmsApi) {
                    android.util.Log.d(TAG, "handleConnection: SmsApi");
                    if (acc.isRegistered()) {
                        Log.d(TAG, "account is registered");
                        if (isConnected() && mRemoteSync != null) {
                            setAccounts(accounts);
                        }

                    } else {
                        Log.d(TAG, "account is not registered, trying to register");
                        if (isConnected() && mRemoteSync != null) {
                            Log.d(TAG, "mIsRemoteSyncConnectionCreated, set accounts");
                            setAccounts(accounts);
                        } else {
                            Log.d(TAG, "open connection");
                            openConnection(accountsSmsApi);
                        }
                    }
                } else {
                    if (isConnected()) {
                        setAccounts(accounts);
                    } else {
                        openConnection(accounts);
                    }
                }
            }
        } else {
            if (isConnected() && mRemoteSync != null) {
                setAccounts(accounts);
            }
        }
    }

    /**
     * Accounts using push notifications are left out, so only the others stay synced while the app
     * is in the background; with one push SMS API account and one non-push XMPP account, only the
     * XMPP account is sent.
     */
    public void handleAppInBackground() {
        List<Account> accounts = mAccountsCtrl.getAccounts(acc -> acc.getType() == EAccountType.SmsApi);
        accounts.addAll(mAccountsCtrl.getActiveSyncableXmppAccounts());

        List<Account> accountsValid = new ArrayList<>();

        if (accounts != null && !accounts.isEmpty()) {
            for (Account acc : accounts) {
                if (!acc.getBool(EAccountSetting.UsePushNotifications)) {
                    accountsValid.add(acc);
                }
            }

            if (!accountsValid.isEmpty()) {
                if (isConnected()) {
                    setAccounts(accountsValid);
                } else {
                    openConnection(accountsValid);
                }
            } else {
                // With every account on push and the connection up, setAccounts gets an empty list
                // and so disconnects.
                if (isConnected() && mRemoteSync != null) {
                    setAccounts(accountsValid);
                }
            }
        }
    }

    /**
     * Before onStackManagerInitialized the API is null and nothing happens.
     */
    public void handleAppInForeground() {
        if (mRemoteSyncApi != null)
            handleConnection();
    }

    /**
     * Connection handling runs before the syncable account keys are rebuilt for the IM data layer.
     */
    @Override
    public void onAccountsChanged(final AccountsChangeInfo info) {
        handleConnection();
        updateSyncableAccounts();
    }

    @Override
    public void onAccountVMNumberChanged(final VoiceMail vmail) {

    }

    @Override
    public void onPrimaryAccountChanged(final Account primaryAcc) {

    }

    @Override
    public void onVpnConnectionFailed(int loginError, String address) {

    }

    //=================================accounts management and conversion=====================================

    // strips the scheme prefix from the account string; empty when there is none
    private String parseAccountSyncString(String account, int itemType) {
        String ret = "";
        if (TextUtils.isEmpty(account))
            return ret;

        if (!account.contains(":"))
            return ret;

        // Item type 2 cuts at the first colon and other types at the last, so "tel:5551" gives
        // "5551" and "xmpp:bob@host" gives "bob@host".
        if (itemType == 2) {
            ret = account.substring(account.indexOf(":") + 1);
        } else {
            ret = account.substring(account.lastIndexOf(":") + 1);
        }

        return ret;
    }

    /**
     * SMS API accounts become "tel:" plus the user name; others become "xmpp:" plus user@domain,
     * with any text after the domain's last colon dropped, so domain "host:1234" gives
     * "xmpp:bob@host".
     */
    private String createAccountSyncString(Account account) {
        String ret = "tel:";
        if (account.getType() == EAccountType.SmsApi) {
            ret += account.getStr(EAccountSetting.UserName);
        } else {
            String domain = account.getStr(EAccountSetting.Domain);
            if (domain.contains(":")) {
                domain = domain.substring(0, domain.lastIndexOf(":"));
            }
            ret = "xmpp:" + account.getStr(EAccountSetting.UserName) + "@" + domain;
        }

        return ret;
    }


    /**
     * Looks up the account from its user@domain id and type, then formats it as above.
     */
    private String createAccountSyncString(String accountId, EAccountType type) {
        Account account = Controllers.get().accounts.getAccountForUserAtDomain(accountId, type);
        return createAccountSyncString(account);
    }

    /**
     * Builds the server item for a stored message from its conversation and that conversation's
     * account; the item's account field is the formatted account string, while from and to use
     * plain addresses.
     */
    private Remotesync.RemoteSyncItem convertImToSyncableMessage(InstantMessageData im) {
        Remotesync.RemoteSyncItem ret = new Remotesync.RemoteSyncItem();
        final ImConversationData conversation = mImData.getConversationById(im.getConversationId());
        EAccountType accountType = ImpsUtils.getAccountTypeFromConversationType(conversation.getType());
        Account account = Controllers.get().accounts.getAccountForUserAtDomain(conversation.getAccountId(), accountType);
        String domain = account.getStr(EAccountSetting.Domain);
        String fromNumber = createAccountSyncString(account);

        if (domain.contains(":")) {
            domain = domain.substring(0, domain.lastIndexOf(":"));
        }

        // SMS API items carry the bare external id; others carry msgId:threadId, which parseUid
        // splits again when the item comes back.
        if (account.getType() == EAccountType.SmsApi) {
            ret.setUniqueID(im.getExternalId());
        } else {
            ret.setUniqueID(createUniqueID(im.getExternalId(), im.getXmppThreadId()));
        }

        ret.setConversationID(createConversationID(conversation));

        String userName = conversation.getAccountId();
        String toNumber = BuddyKeyUtils.getImAdressFromNewBuddyKey(conversation.getParticipants());

        // For SMS API accounts both addresses lose everything from the first "@", so account id
        // "5551@x" and participant "5552@y" become "5551" and "5552".
        if (account.getType() == EAccountType.SmsApi) {
            if (userName.contains("@"))
                userName = userName.substring(0, userName.indexOf("@"));
            if (toNumber != null && toNumber.contains("@"))
                toNumber = toNumber.substring(0, toNumber.indexOf("@"));
        }

        String from, to;
        // Incoming messages get state 1 with the remote party as sender; outgoing get state 0 with
        // the own account as sender; a message that is neither gets empty from and to fields and
        // no state.
        if (im.isIncoming()) {
            ret.setState(1);
            from = toNumber;
            to = userName;
        } else if (im.isOutgoing()) {
            ret.setState(0);
            from = userName;
            to = toNumber;
        } else {
            from = "";
            to = "";
        }

        ret.setAccount(fromNumber);
        ret.setTo(to);
        ret.setFrom(from);

        ret.setContent(im.getMessage());
        ret.setContentType("text/utf8");
        ret.setClientID(im.getExternalId());

        long timestampMillis = im.getTime();
        // The clock offset is added to the uploaded timestamp only; the logged time is the local
        // one.
        ret.setClientTimestamp(timestampMillis + mClockDiff);
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(timestampMillis);
        Log.d(TAG, "timestamp, " + "client: " + DateFormat.format("dd-MM-yyyy hh:mm:ss", cal).toString() + ", clockDiff: " + mClockDiff);
        ret.setItemDeleted(im.getDeleted());
        ret.setItemRead(im.isRead());

        if (account.getType() == EAccountType.SmsApi) {
            ret.setItemType(2);
        } else {
            ret.setItemType(0);
        }

        // A server id of 0 means none has been assigned yet, so the field is left out.
        if (im.getServerId() != 0)
            ret.setServerID(im.getServerId());

        if (im.isOutgoing())
            ret.setSource(1);
        else
            ret.setSource(0);
        return ret;
    }

    // returns message id and xmpp thread id
    // uid is normally msgId:threadId, but it may also be malformed or contain no thread id
    private Pair<String, String> parseUid(String uid) {
        StringBuilder msgId = new StringBuilder();
        StringBuilder xmppThreadId = new StringBuilder();

        if (uid == null) {
            Log.e(TAG, "parseUid error, uid is null");
            return new Pair<>(msgId.toString(), xmppThreadId.toString());
        }

        if (!uid.contains(":")) {
            msgId.append(uid);
        } else {
            String[] arr = uid.split(":");
            // Split drops trailing empty strings, so "m1:" yields one part. Worked cases: "m1:t1"
            // gives ("m1","t1"); "a:b:c:d" has four parts and gives ("a:b","c:d"); "a:b:c" is odd
            // and gives ("a:b","c"); "m1:" gives ("m1","").
            if (arr.length >= 4 && arr.length % 2 == 0) {
                for (int i = 0; i < arr.length / 2; ++i) {
                    msgId.append(arr[i]).append(":");
                }
                msgId = new StringBuilder(msgId.substring(0, msgId.length() - 1));

                for (int i = arr.length / 2; i < arr.length; ++i) {
                    xmppThreadId.append(arr[i]).append(":");
                }
                xmppThreadId = new StringBuilder(xmppThreadId.substring(0, xmppThreadId.length() - 1));
            } else {
                int index = uid.lastIndexOf(":");
                msgId.append(uid.substring(0, index));
                xmppThreadId.append(uid.substring(index + 1));
            }

            if (arr.length > 2)
                Log.d(TAG, "parseUid - uid = " + uid + " has more than 2 ':' chars. " +
                        "Parse results mId = " + msgId.toString() + " tId = " + xmppThreadId.toString());
        }

        return new Pair<>(msgId.toString(), xmppThreadId.toString());
    }

    // builds uid as msgId:xmppThreadId, the thread id part may be empty
    private String createUniqueID(String msgId, String xmppThreadId) {
        if (TextUtils.isEmpty(msgId)) {
            return "";
        }
        return msgId + ":" + (xmppThreadId != null ? xmppThreadId : "");
    }

    /**
     * Joins the formatted account string and the remote address with a colon; group chats use
     * their remote key, and SMS API conversations cut the address at its last "@", so user 5551
     * and participant "5552@x" give "tel:5551:5552".
     */
    private String createConversationID(ImConversationData conversation) {
        int conversationType = conversation.getType();
        EAccountType accType = ImpsUtils.getAccountTypeFromConversationType(conversationType);
        String accStr = createAccountSyncString(conversation.getAccountId(), accType);
        String to;
        if (conversation.isGroupChat()) {
            to = conversation.getRemoteKey();
        } else {
            to = BuddyKeyUtils.getImAdressFromNewBuddyKey(conversation.getParticipants());
        }

        if (conversation.isSMSApiType() && to != null && to.contains("@"))
            to = to.substring(0, to.lastIndexOf("@"));

        String conversationID = accStr + ":" + to;
        return conversationID;
    }

    /**
     * Converts a server item to a new local message and resolves its conversation; returns null
     * only when the item's account string has no colon or nothing after the scheme.
     */
    private InstantMessageData convertSyncableMessageToIm(Remotesync.RemoteSyncItem item) {
        String toField = item.getTo();
        String fromField = item.getFrom();

        Pair<String, String> msgIdAndThreadId = parseUid(item.getUniqueID());
        String msgId = msgIdAndThreadId.first;
        String xmppThreadId = msgIdAndThreadId.second;

        String myAcctString = parseAccountSyncString(item.getAccount(), item.getItemType());
        if (TextUtils.isEmpty(myAcctString)) {
            return null;
        }

        String myNumber;
        String remoteNumber;
        int status;

        // If the to field matches the own account, the message is received and the sender is the
        // remote party, with status 11 when read and 10 otherwise; in any other case it is sent,
        // with status 2.
        if (toField.equals(myAcctString) || toField.equals(ImpsUtils.removeDomainFromAddress(myAcctString))) {
            myNumber = toField;
            remoteNumber = fromField;
            status = item.getItemRead() ? 11 : 10;
        } else {
            myNumber = fromField;
            remoteNumber = toField;
            status = 2;
        }

        if (!TextUtils.isEmpty(myNumber))
            myAcctString = myNumber;

        // With both address fields empty, the remote party comes from the conversation ID: for
        // "tel:5551:5552" state 0 takes "5552" with status 2 and any other state takes "5551" with
        // status 11.
        if (TextUtils.isEmpty(fromField) && TextUtils.isEmpty(toField)) {
            Pair<String, String> fromToId = parseRemoteSyncConversationId(item.getConversationID());
            if (item.getState() == 0) {
                remoteNumber = fromToId.second;
                status = 2;
            } else {
                remoteNumber = fromToId.first;
                status = 11;
            }
        }

        InstantMessageData im = new InstantMessageData.InstantMessageDataBuilder()
                .setMessage(item.getContent())
                .setStatus(status)
                .setTime(item.getClientTimestamp())
                .setModTime(item.getClientTimestamp())
                .setDeleted(item.getItemDeleted())
                .setExternalId(msgId)
                .setRemoteAddress(remoteNumber)
                .setServerId(item.getServerID())
                .setXmppThreadId(xmppThreadId)
                .createInstantMessageData();

        String remoteKey;
        int buddyKeyType;
        EAccountType accountType;
        // Item type 2 maps to conversation type 4 and the SMS API account type, with a fixed
        // domain suffix added to both addresses so the buddy key matches that type's key format;
        // every other item type maps to conversation type 1 and XMPP.
        if (item.getItemType() == 2) {
            buddyKeyType = 4;
            accountType = EAccountType.SmsApi;
            myAcctString += "@carrier-relay.example";
            remoteNumber += "@carrier-relay.example";
        } else {
            buddyKeyType = 1;
            accountType = EAccountType.Xmpp;
        }
        remoteKey = BuddyKeyUtils.getNewBuddyKey(accountType, myAcctString, remoteNumber);

        ImConversationData conv = mImData.getConversationByRemoteKeyAndType(remoteKey, buddyKeyType);
        // With no conversation yet, the message gets conversation id -1 and is parked under the
        // remote key while a conversation is created; flushMessages, run from the
        // conversations-added subscription, later attaches it. The map holds one message per key,
        // so a later put replaces an earlier one.
        if (conv == null) {
            im.setConversationId(-1L);
            synchronized (mMessagesWithoutConversation) {
                mMessagesWithoutConversation.put(remoteKey, im);
            }

            Buddy buddy = Controllers.get().buddy.getBuddyByNewKey(remoteKey);
            conv = new ImConversationData.ImConversationDataBuilder()
                    .setAccountId(myAcctString)
                    .setRemoteKey(remoteKey)
                    .setContactId(-1)
                    .setDeleted(false)
                    .setModTime(im.getModTime())
                    .setType(buddyKeyType)
                    .setDisplayName(buddy != null ? buddy.getDisplayName() : "")
                    .setParticipants(remoteKey)
                    .createImConversationData();
            mImData.addConversation(conv);
        } else {
            im.setConversationId(conv.getId());
        }

        return im;
    }

    /**
     * Splits on colons and returns the second and third parts; "tel:5551:5552" gives
     * ("5551","5552"), and fewer than three parts give two empty strings.
     */
    private Pair<String, String> parseRemoteSyncConversationId(String conversationId) {
        Pair<String, String> fromToPair;

        String[] arr = conversationId.split(":");
        if (arr.length >= 3) {
            fromToPair = new Pair<>(arr[1], arr[2]);
        } else {
            fromToPair = new Pair<>("", "");
        }

        return fromToPair;
    }

    /**
     * Guarded by synchronizing on the map itself; filled by convertSyncableMessageToIm, read by
     * updateImConversation and drained by flushMessages.
     */
    private HashMap<String, InstantMessageData> mMessagesWithoutConversation = new HashMap<>();
    /**
     * Database ids of messages whose update had to wait for a server id; onSyncItemsComplete
     * removes each id and sends the update once the id arrives.
     */
    private Set<Long> mQueueOfMessagesToUpdate = new HashSet<>();

    private Disposable mOnListConversationsAddedDisposable;

    /**
     * Returns an empty list when no active syncable XMPP account exists. The conversation iterator
     * is created once, on the first account, and a conversation matches when it is IM type, not a
     * group chat and its account id equals that account's user@domain.
     */
    private ArrayList<String> getCurrConvIds() {
        ArrayList<String> out = new ArrayList<>();

        List<Account> accounts = mAccountsCtrl.getActiveSyncableXmppAccounts();
        if (accounts.isEmpty())
            return out;

        Iterator<ImConversationData> it = null;
        for (Account acc : accounts) {
            String accStr = acc.getStr(EAccountSetting.UserName) + "@" + acc.getStr(EAccountSetting.Domain);

            if (it == null) {
                it = mImData.getAllConversations().iterator();
            }
            while (it.hasNext()) {
                ImConversationData conv = it.next();
                if (conv.isImType() && !conv.isGroupChat() && accStr.equals(conv.getAccountId())) {
                    String convId = createConversationID(conv);
                    out.add(convId);
                }
            }
        }

        return out;
    }

    //======================================get imdata to rs (upload) and handle appropriate callbacks============================
    @Override
    public void syncNewMessage(@Nullable InstantMessageData im) {
        if (im == null)
            return;
        if (!isConnected()) {
            mRemoteSyncQueue.addPendingSyncItem(im);
            return;
        }
        if (mRemoteSync == null) {
            return;
        }

        ImConversationData conversationData = mImData.getConversationById(im.getConversationId());
        Log.d(TAG, "syncNewMessage for conversation: " + im.getConversationId());
        if (conversationData == null) {
            Log.e(TAG, "Cannot find conversation for given id: " + im.getConversationId());
            return;
        }
        if (conversationData.isGroupChat()) {
            // group chats are not synced
            return;
        }

        if (mRemoteSyncUtil.remoteSyncEnabled(conversationData)) {

            Log.d(TAG, "syncNewMessage id:" + im.getExternalId() + " read:" + im.isRead());
            Remotesync.RemoteSyncItem item = convertImToSyncableMessage(im);
            mRemoteSync.syncItem(item);
        }
    }

    @Override
    public void syncNewMessages(@NotNull List<InstantMessageData> im) {
        if (!isConnected()) {
            mRemoteSyncQueue.addPendingSyncItems(im);
            return;
        }
        if (mRemoteSync == null || im.isEmpty()) {
            return;
        }
        List<Remotesync.RemoteSyncItem> rsItems = new ArrayList<>();

        for (InstantMessageData item : im) {
            ImConversationData conversationData = mImData.getConversationById(item.getConversationId());
            Log.d(TAG, "syncNewMessage for conversation: " + item.getConversationId());
            if (conversationData == null) {
                Log.e(TAG, "Cannot find conversation for given id: " + item.getConversationId());
                continue;
            }
            if (conversationData.isGroupChat()) {
                // group chats are not synced
                continue;
            }
            if (mRemoteSyncUtil.remoteSyncEnabled(conversationData)) {
                Log.d(TAG, "syncNewMessage id:" + item.getExternalId() + " read:" + item.isRead());
                Remotesync.RemoteSyncItem rsItem = convertImToSyncableMessage(item);
                rsItems.add(rsItem);
            }
        }
        if (!rsItems.isEmpty()) {
            mRemoteSync.syncItems(rsItems);
        }
    }

    @Override
    public void updateMessage(@Nullable InstantMessageData im) {
        if (im == null)
            return;
        if (!isConnected()) {
            mRemoteSyncQueue.addPendingUpdateItem(im.getId());
            return;
        }
        if (mRemoteSync == null) {
            return;
        }

        ImConversationData conversationData = mImData.getConversationById(im.getConversationId());
        if (conversationData == null) {
            Log.e(TAG, "Cannot find conversation for given id: " + im.getConversationId());
            return;
        }

        if (conversationData.isGroupChat()) {
            // group chats are not synced
            return;
        }

        if (mRemoteSyncUtil.remoteSyncEnabled(conversationData)) {

            Log.d(TAG, "updateMessage id:" + im.getExternalId() + " read:" + im.isRead() + " del:" + im.getDeleted());

            int direction;
            if (im.isIncoming())
                direction = 1;
            else {
                direction = 0;
            }

            if (im.getServerId() > 0)
                mRemoteSync.updateItem(im.getServerId(), im.getExternalId(), im.isRead(), im.getDeleted(), direction);
            else { // server id not known yet, update is sent when the sync completes
                mQueueOfMessagesToUpdate.add(im.getId());
            }

        }
    }

    @Override
    public void updateImConversation(@Nullable final ImConversationData conv) {

        if (conv == null)
            return;

        if (!isConnected()) {
            Log.d(TAG, "not connected, " + mRemoteSyncState.name() + ", add pending action");
            mRemoteSyncQueue.addPendingUpdateConversation(conv.getId());
            return;
        }
        if (mRemoteSync == null) {
            return;
        }

        if (conv.isGroupChat()) {
            // group chats are not synced
            return;
        }

        if (mRemoteSyncUtil.remoteSyncEnabled(conv)) {

            EAccountType accType = ImpsUtils.getAccountTypeFromConversationType(conv.getType());
            Account fromAcct = Controllers.get().accounts.getAccountForUserAtDomain(conv.getAccountId(), accType);
            String account = createAccountSyncString(fromAcct);
            String conversationId = createConversationID(conv);

            // the last modification time is not taken from the latest message, 0 is sent instead
            InstantMessageData lastMsg = mImData.getLastMessageForConversation(conv.getId());
            long lastModTime = 0;
            boolean areItemsRead = false;

            // A conversation without a database id always reports its items as not read.
            if (conv.getId() != null) {
                final int unreadMsgsNumber = mImData.getNumberOfUnreadMessagesForConversation(conv.getId());
                final int remoteSyncUnreadMessagesCount = mImData.getRemoteSyncUnreadMessagesCount(conv.getId());
                final InstantMessageData instantMessageData;
                synchronized (mMessagesWithoutConversation) {
                    instantMessageData = mMessagesWithoutConversation.get(conv.getRemoteKey());
                }

                areItemsRead = unreadMsgsNumber == 0 && remoteSyncUnreadMessagesCount == 0;

                //there is a cases that we should send true, but numbers can differ, so do additional checks
                if (instantMessageData != null && instantMessageData.isRead())
                    areItemsRead = true;

                //this message was not read by us, so we cant send true
                if (instantMessageData != null && !instantMessageData.isRead()) {
                    areItemsRead = false;
                }
            }

            Log.d(TAG, "updateImConversation key:" + conv.getRemoteKey() + ", isDeleted: " + conv.isDeleted() + ", areItemsRead" + areItemsRead);
            mRemoteSync.updateConversation(account, conversationId, lastModTime, areItemsRead, conv.isDeleted());
        }
    }

    /**
     * For each newly added conversation, removes the parked message with the same remote key,
     * gives it the real conversation id and adds all of them to the store in one batch.
     */
    private void flushMessages(ArrayList<ImConversationData> imConversationsListFromDb) {
        if (imConversationsListFromDb.isEmpty())
            return;

        Log.d(TAG, "flushing messages");

        ArrayList<InstantMessageData> messagesList = new ArrayList<>();

        for (ImConversationData conv : imConversationsListFromDb) {
            InstantMessageData messageWithoutConversation;
            synchronized (mMessagesWithoutConversation) {
                messageWithoutConversation = mMessagesWithoutConversation.remove(conv.getRemoteKey());
            }
            if (messageWithoutConversation != null) {
                messageWithoutConversation.setConversationId(conv.getId());
                messageWithoutConversation.setSyncMe(false);
                messagesList.add(messageWithoutConversation);
            }
        }
        mImData.addMessages(messagesList);
    }

    @Override
    public boolean isLoggedIn() {
        return isConnected();
    }

    @Override
    public void onAccountConnection() {
        handleConnection();
    }

    //=================fire======================

    private void fireOnConnected() {
        // Each fire method below passes one callback to notifyObserver, which calls it for every
        // attached observer.
        notifyObserver(aObserver -> aObserver.onConnected());
    }

    private void fireOnSyncAccountsDisabled() {
        notifyObserver(aObserver -> aObserver.onSyncAccountsDisabled());
    }

    private void fireOnDisconnected() {
        notifyObserver(aObserver -> aObserver.onDisconnected());
    }

    private void fireOnSyncError(final String errCode, final String errMsg) {
        notifyObserver(aObserver -> aObserver.onSyncError(errCode, errMsg));
    }

    private void fireOnFetchCompleted() {
        notifyObserver(aObserver -> aObserver.onRemoteSyncCompleted());
    }

    private void fireOnFetchRangeCompleted() {
        notifyObserver(aObserver -> aObserver.onFetchRangeCompleted());
    }

    private void fireOnSyncableAccountsChanged() {
        notifyObserver(aObserver -> aObserver.onSyncableAccountsChanged());
    }

    private void fireOnRegisterSmsApiAccount() {
        notifyObserver(aObserver -> aObserver.onRegisterSmsApiAccount());
    }

    private boolean isConnected() {
        return mRemoteSyncState == ERemoteSyncState.Connected;
    }

    /**
     * Used only for logging connection changes; a code outside 0 to 3 is shown as "Unknown".
     */
    private String getConnectionStateAsString(int state) {
        String connectionState = "Unknown";
        switch (state) {
            case 0:
                connectionState = "Disconnected";
                break;
            case 1:
                connectionState = "Connecting";
                break;
            case 2:
                connectionState = "Connected";
                break;
            case 3:
                connectionState = "Failed";
                break;
        }

        return connectionState;
    }
}
