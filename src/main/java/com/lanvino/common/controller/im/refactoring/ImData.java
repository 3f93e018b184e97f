/*
 * Sits between IM callers and one owner's local store. Every read and write goes to
 * ImLocalStorage, which is built with this hub and reports stored writes back through the
 * package-private fire methods. Those methods notify attached IImDataObservers, pass changes of
 * syncable conversations to the remote storage, and re-emit the unread list after changes that can
 * move counts. The hub also attaches itself to the store as an IImLocalStorageObserver, so list,
 * read and data-changed reports reach the Rx subjects. Messages added with a remote key wait until
 * a conversation with that key is stored, then are written with its id.
 */
package com.lanvino.common.controller.im.refactoring;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.im.IImRemoteStorage;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData;
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData;
import com.lanvino.common.controller.im.refactoring.roomdb.ChatRoomRepo;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The IM data hub of one owner. Conversations and messages live in its ImLocalStorage (StorIO),
 * chat rooms in the ChatRoomRepo (Room). The storage's write events reach IImDataObservers through
 * the fireOn* methods and the Rx streams through this hub's IImLocalStorageObserver; stored changes
 * of syncable conversations are handed to the remote storage.
 */
public class ImData implements IImData, IImLocalStorageObserver {
    private static final String TAG = "ImData";

    /**
     * Holds every conversation and message; nothing is cached in this class.
     */
    private final ImLocalStorage mStorage;
    private final ChatRoomRepo mChatRoomRepo;
    /**
     * Notified only from the fire methods, in the order each method lists.
     */
    private final SyncObservableDelegate<IImDataObserver> mObservers = new SyncObservableDelegate<>();

    /**
     * PublishSubjects replay nothing to late subscribers. toSerialized lets storage reports from
     * different threads call onNext without overlapping.
     */
    private final Subject<List<InstantMessageData>> mListMessagesAdded = PublishSubject.<List<InstantMessageData>>create().toSerialized();
    private final Subject<List<InstantMessageData>> mListMessagesRemoved = PublishSubject.<List<InstantMessageData>>create().toSerialized();
    private final Subject<List<InstantMessageData>> mListMessagesUpdated = PublishSubject.<List<InstantMessageData>>create().toSerialized();
    private final Subject<List<InstantMessageData>> mMessagesRead = PublishSubject.<List<InstantMessageData>>create().toSerialized();
    private final Subject<List<ImConversationData>> mListConversationsAdded = PublishSubject.<List<ImConversationData>>create().toSerialized();
    /**
     * Receives whatever object the store passes to localDataChanged.
     */
    private final Subject<Object> mDataChanged = PublishSubject.create().toSerialized();
    /**
     * Fed only by fireOnCounterUpdated, each time with the full unread list.
     */
    private final Subject<List<InstantMessageData>> mCounterChanged = PublishSubject.<List<InstantMessageData>>create().toSerialized();

    /**
     * Null means nothing is passed to remote sync.
     */
    @Nullable
    private IImRemoteStorage mRemoteStorage;
    /**
     * Starts empty, so no conversation syncs until updateSyncableAccounts is called.
     */
    private Set<String> mSyncableAccounts = Collections.emptySet();
    /**
     * Conversation id to count. A missing id reads as 0.
     */
    private final Map<Long, Integer> mRemoteSyncUnreadCounts = Collections.synchronizedMap(new HashMap<Long, Integer>());
    /**
     * Conversation id to draft text. A missing id, or a stored null, reads as an empty string.
     */
    private final Map<Long, String> mUnsentTexts = Collections.synchronizedMap(new HashMap<Long, String>());
    /** Messages waiting for the conversation with their remote key to be stored. */
    private final Map<String, List<InstantMessageData>> mMessagesWaitingForConversation = new HashMap<>();
    /**
     * Volatile so a reader on another thread sees the latest reference. It is set before the
     * storage write, so it is set even if that write throws.
     */
    @Nullable
    private volatile InstantMessageData mLastAddedMessage;

    /**
     * The storage is built with this hub and may call fire methods during its own constructor,
     * before mStorage is assigned. fireOnCounterUpdated catches that case. Attaching afterwards
     * starts the Rx stream feed.
     */
    public ImData(@NonNull Context context, @NonNull String repository, @NonNull ChatRoomRepo chatRoomRepo) {
        mChatRoomRepo = chatRoomRepo;
        mStorage = new ImLocalStorage(context, repository, this);
        mStorage.attachObserver(this);
    }

    /** Stops listening to the storage and closes the chat room database. */
    public void destroy() {
        mStorage.detachObserver(this);
        mChatRoomRepo.destroy();
    }

    /**
     * Exposes the store through its narrow interface, for storage observers, unfinished transfers
     * and migration.
     */
    public IImLocalStorage getLocalStorage() {
        return mStorage;
    }

    //region observers and streams

    @Override
    public void attachObserver(IImDataObserver observer) {
        mObservers.attachObserver(observer);
    }

    @Override
    public void detachObserver(IImDataObserver observer) {
        mObservers.detachObserver(observer);
    }

    @Override
    public ChatRoomRepo getChatRoomRepo() {
        return mChatRoomRepo;
    }

    /**
     * Handed out directly; in this class the subjects only ever receive onNext.
     */
    @Override
    public Observable<List<InstantMessageData>> getObservableOnListMessagesAdded() {
        return mListMessagesAdded;
    }

    @Override
    public Observable<List<InstantMessageData>> getObservableOnListMessagesRemoved() {
        return mListMessagesRemoved;
    }

    @Override
    public Observable<List<InstantMessageData>> getObservableOnListMessageUpdated() {
        return mListMessagesUpdated;
    }

    @Override
    public Observable<List<InstantMessageData>> getObservableOnMessagesRead() {
        return mMessagesRead;
    }

    @Override
    public Observable<List<ImConversationData>> getObservableOnListConversationsAdded() {
        return mListConversationsAdded;
    }

    @Override
    public Observable<Object> getObservableOnDataChanged() {
        return mDataChanged;
    }

    @Override
    public Observable<List<InstantMessageData>> getObservableOnCounterChanged() {
        return mCounterChanged;
    }

    //endregion

    //region remote sync and per-conversation state

    @Override
    public void setRemoteStorage(IImRemoteStorage remoteStorage) {
        // Passing null stops all later syncing.
        mRemoteStorage = remoteStorage;
    }

    @Override
    public void updateSyncableAccounts(Set<String> syncableAccounts) {
        // Copied, so later changes to the caller's set have no effect here.
        mSyncableAccounts = new HashSet<>(syncableAccounts);
    }

    @Override
    public void setRemoteSyncUnreadMessagesCount(long conversationId, int count) {
        mRemoteSyncUnreadCounts.put(conversationId, count);
    }

    @Override
    public int getRemoteSyncUnreadMessagesCount(long conversationId) {
        // Unboxes safely: a conversation that was never set gives 0 instead of a null unboxing
        // failure.
        Integer count = mRemoteSyncUnreadCounts.get(conversationId);
        return count == null ? 0 : count;
    }

    @Override
    public String getUnsentText(long conversationId) {
        String text = mUnsentTexts.get(conversationId);
        return text == null ? "" : text;
    }

    @Override
    public void setUnsentText(long conversationId, String text) {
        mUnsentTexts.put(conversationId, text);
    }

    @Nullable
    private IImRemoteStorage syncTarget(@Nullable ImConversationData conversation) {
        // Read once, so a concurrent setRemoteStorage(null) cannot change the value between the
        // check and the return.
        IImRemoteStorage remoteStorage = mRemoteStorage;
        // RemoteSync names the syncable accounts "<account type>|<user@domain>"
        if (remoteStorage == null || conversation == null || !mSyncableAccounts.contains(
                ImpsUtils.getAccountTypeFromConversationType(conversation.getType()) + "|" + conversation.getAccountId())) {
            return null;
        }
        return remoteStorage;
    }

    //endregion

    //region writes

    @Override
    public InstantMessageData getLastAddedMessage() {
        // Null until the first add. An empty addMessages call leaves it unchanged.
        return mLastAddedMessage;
    }

    @Override
    public void addConversation(ImConversationData conversation) {
        mStorage.addConversation(conversation);
    }

    @Override
    public void removeConversation(ImConversationData conversation) {
        mStorage.removeConversation(conversation);
    }

    @Override
    public void addMessage(InstantMessageData message) {
        mLastAddedMessage = message;
        mStorage.addMessage(message);
    }

    @Override
    public void addMessage(InstantMessageData message, String remoteKey) {
        mLastAddedMessage = message;
        // Plain HashMap, so every access locks it; the storage's add events touch it from their
        // own thread.
        synchronized (mMessagesWaitingForConversation) {
            List<InstantMessageData> waiting = mMessagesWaitingForConversation.get(remoteKey);
            if (waiting == null) {
                waiting = new ArrayList<>();
                mMessagesWaitingForConversation.put(remoteKey, waiting);
            }
            waiting.add(message);
        }
        // The conversation may have been stored meanwhile.
        for (ImConversationData conversation : mStorage.getAllConversations()) {
            if (remoteKey != null && remoteKey.equals(conversation.getRemoteKey())) {
                flushWaitingMessages(conversation);
                break;
            }
        }
    }

    /**
     * Removing the list under the lock means each queued batch is taken by one caller only, even
     * when the scan and an add event race.
     */
    private void flushWaitingMessages(ImConversationData conversation) {
        List<InstantMessageData> waiting;
        synchronized (mMessagesWaitingForConversation) {
            waiting = mMessagesWaitingForConversation.remove(conversation.getRemoteKey());
        }
        // Returns without storing when nothing waited for this key or the conversation has no id
        // yet.
        if (waiting == null || conversation.getId() == null) {
            return;
        }
        // Example: two messages queued under key K, and K is stored with id 7. Both get id 7 and
        // go to the store in one addMessages call.
        for (InstantMessageData message : waiting) {
            message.setConversationId(conversation.getId());
        }
        mStorage.addMessages(waiting);
    }

    @Override
    public void addMessages(List<InstantMessageData> messages) {
        // The last element of the list becomes the last-added message.
        if (!messages.isEmpty()) {
            mLastAddedMessage = messages.get(messages.size() - 1);
        }
        mStorage.addMessages(messages);
    }

    /**
     * Not part of IImData; the storage's update report then reaches fireOnConversationUpdated.
     */
    public void updateConversation(ImConversationData conversation) {
        mStorage.updateConversation(conversation);
    }

    @Override
    public void updateMessage(InstantMessageData message) {
        mStorage.updateMessage(message);
    }

    @Override
    public void removeMessage(InstantMessageData message) {
        mStorage.removeMessage(message);
    }

    @Override
    public void removeBulkMessages(List<InstantMessageData> messages) {
        mStorage.removeBulkMessages(messages);
    }

    @Override
    public void markMessagesRead(ImConversationData conversation) {
        mStorage.markMessagesRead(conversation);
    }

    @Override
    public void markMessagesRead(long conversationId) {
        mStorage.markMessagesRead(conversationId);
    }

    @Override
    public void markMessagesRead(List<InstantMessageData> messages) {
        mStorage.markMessagesRead(messages);
    }

    //endregion

    //region reads

    @Override
    public ImConversationData getConversationById(long conversationId) {
        // Like every read below, this goes straight to the storage and returns whatever it
        // returns.
        return mStorage.getConversationById(conversationId);
    }

    @Override
    public ImConversationData getConversationByParticipants(String participants) {
        return mStorage.getConversationByParticipants(participants);
    }

    @Override
    public ImConversationData getConversationByRemoteKeyAndType(String remoteKey, int type) {
        return mStorage.getConversationByRemoteKeyAndType(remoteKey, type);
    }

    @Override
    public InstantMessageData getMessageById(long messageId) {
        return mStorage.getMessageById(messageId);
    }

    @Override
    public InstantMessageData getMessageByExternalId(String externalId) {
        return mStorage.getMessageByExternalId(externalId);
    }

    @Override
    public InstantMessageData getLastMessageForConversation(long conversationId) {
        return mStorage.getLastMessageForConversation(conversationId);
    }

    @Override
    public List<InstantMessageData> getNMessageWithOffsetForConversation(long conversationId, int offset, int count) {
        return mStorage.getNMessageWithOffsetForConversation(conversationId, offset, count);
    }

    @Override
    public int getNumberOfUnreadMessages() {
        return mStorage.getNumberOfUnreadMessages();
    }

    @Override
    public int getNumberOfUnreadMessagesForConversation(long conversationId) {
        return mStorage.getNumberOfUnreadMessagesForConversation(conversationId);
    }

    @Override
    public List<InstantMessageData> getUnreadMessages() {
        return mStorage.getUnreadMessages();
    }

    @Override
    public List<InstantMessageData> getUnreadIMs() {
        return mStorage.getUnreadIMs();
    }

    @Override
    public List<InstantMessageData> getUnreadSMSs() {
        return mStorage.getUnreadSMSs();
    }

    @Override
    public List<InstantMessageData> getUnreadMessagesForConversation(long conversationId) {
        return mStorage.getUnreadMessagesForConversation(conversationId);
    }

    @Override
    public List<ImConversationData> getAllConversations() {
        return mStorage.getAllConversations();
    }

    @Override
    public List<ImConversationData> getAllImConversationsByModTime() {
        return mStorage.getAllImConversationsByModTime();
    }

    @Override
    public List<ImConversationData> getAllImConversationsByModTime(int offset) {
        return mStorage.getAllImConversationsByModTime(offset);
    }

    @Override
    public List<ImConversationData> getAllSmsConversationsByModTime() {
        return mStorage.getAllSmsConversationsByModTime();
    }

    //endregion

    //region events from ImLocalStorage

    void fireOnConversationAdded(final ImConversationData conversation) {
        // Waiting messages are handed to the store before observers hear of the conversation.
        flushWaitingMessages(conversation);
        mObservers.notifyObserver(observer -> observer.onConversationAdded(conversation));
    }

    void fireOnBulkConversationsAdded(final HashMap<Long, ImConversationData> conversations) {
        // Each conversation in the batch takes its own key's waiting messages.
        for (ImConversationData conversation : conversations.values()) {
            flushWaitingMessages(conversation);
        }
        mObservers.notifyObserver(observer -> observer.onBulkConversationsAdded(conversations));
    }

    /**
     * Observers first, then sync. The conversation is reloaded by id, and a null id means no sync.
     */
    void fireOnConversationUpdated(final Long conversationId) {
        mObservers.notifyObserver(observer -> observer.onConversationUpdated(conversationId));
        ImConversationData conversation = conversationId == null ? null : getConversationById(conversationId);
        IImRemoteStorage remoteStorage = syncTarget(conversation);
        // A non-null remoteStorage implies syncTarget had a non-null conversation, so isSyncMe
        // cannot hit null.
        if (remoteStorage != null && conversation.isSyncMe()) {
            remoteStorage.updateImConversation(conversation);
        }
    }

    /**
     * Removing a conversation can drop unread messages, hence the counter refresh.
     */
    void fireOnConversationRemove(final ImConversationData conversation) {
        mObservers.notifyObserver(observer -> observer.onConversationRemoved(conversation));
        fireOnCounterUpdated();
    }

    void fireOnConversationMarkedRead(final ImConversationData conversation) {
        mObservers.notifyObserver(observer -> observer.onConversationMarkedRead(conversation));
    }

    /**
     * Order: observers, then remote sync, then counters. isSyncMe is checked first, so non-sync
     * messages skip the conversation lookup.
     */
    void fireOnMessageAdded(final Long messageId, final InstantMessageData message) {
        mObservers.notifyObserver(observer -> observer.onMessageAdded(messageId, message));
        IImRemoteStorage remoteStorage = message.isSyncMe() ? syncTarget(getConversationById(message.getConversationId())) : null;
        if (remoteStorage != null) {
            remoteStorage.syncNewMessage(message);
        }
        fireOnCounterUpdated();
    }

    /**
     * Unlike single adds, bulk adds are not passed to the remote storage.
     */
    void fireOnBulkMessagesAdded(final HashMap<Long, InstantMessageData> messages) {
        mObservers.notifyObserver(observer -> observer.onBulkMessagesAdded(messages));
        fireOnCounterUpdated();
    }

    /**
     * Syncs like an added message but does not refresh counters.
     */
    void fireOnMessageUpdated(final InstantMessageData message) {
        mObservers.notifyObserver(observer -> observer.onMessageUpdated(message));
        IImRemoteStorage remoteStorage = message.isSyncMe() ? syncTarget(getConversationById(message.getConversationId())) : null;
        if (remoteStorage != null) {
            remoteStorage.updateMessage(message);
        }
    }

    /**
     * Reaches observers only: no sync and no counter refresh.
     */
    void fireOnUpdateMessages(final List<InstantMessageData> messages) {
        mObservers.notifyObserver(observer -> observer.onMessagesUpdated(messages));
    }

    void fireOnMessageRemoved(final InstantMessageData message) {
        mObservers.notifyObserver(observer -> observer.onMessageRemoved(message));
        fireOnCounterUpdated();
    }

    void fireOnBulkMessagesRemoved(final List<InstantMessageData> messages) {
        mObservers.notifyObserver(observer -> observer.onBulkMessagesRemoved(messages));
        fireOnCounterUpdated();
    }

    /**
     * Read state changes unread counts, so counters refresh after observers hear.
     */
    void fireOnMessagesRead(final List<InstantMessageData> messages) {
        mObservers.notifyObserver(observer -> observer.onMessagesRead(messages));
        fireOnCounterUpdated();
    }

    void fireOnMessagesMarkedRead(final Integer numberOfRows) {
        mObservers.notifyObserver(observer -> observer.onMessagesMarkedRead(numberOfRows));
        fireOnCounterUpdated();
    }

    /**
     * Public because composing state comes from outside the store; it only notifies observers.
     */
    public void fireOnComposingEvent(final Long conversationId, final boolean isComposing) {
        mObservers.notifyObserver(observer -> observer.onComposingEvent(conversationId, isComposing));
    }

    /** Tells observers the unread counters may have changed and emits the unread messages. */
    public void fireOnCounterUpdated() {
        mObservers.notifyObserver(IImDataObserver::onCounterUpdated);
        try {
            // Queries the whole unread list again each time, so subscribers recompute counts from
            // scratch.
            mCounterChanged.onNext(mStorage.getUnreadMessages());
        } catch (RuntimeException e) {
            // Called from the storage's constructor before the storage is assigned.
            Log.w(TAG, "fireOnCounterUpdated: " + e);
        }
    }

    //endregion

    //region IImLocalStorageObserver: feeds the Rx streams

    @Override
    public void localConversationAdded(ImConversationData conversation) {
    }

    /**
     * Single, bulk-map and marked-read reports are left empty here; observers get those through
     * the fire methods. List reports feed the streams.
     */
    @Override
    public void localConversationListAdded(List<ImConversationData> conversations) {
        mListConversationsAdded.onNext(conversations);
    }

    @Override
    public void localBulkConversationsAdded(HashMap<Long, ImConversationData> conversations) {
    }

    @Override
    public void localMessageAdded(Long messageId, InstantMessageData message) {
    }

    @Override
    public void localListMessagesAdded(List<InstantMessageData> messages) {
        // Emits the exact list the store reported.
        mListMessagesAdded.onNext(messages);
    }

    @Override
    public void localBulkMessagesAdded(HashMap<Long, InstantMessageData> messages) {
    }

    @Override
    public void localConversationRemoved(ImConversationData conversation) {
    }

    @Override
    public void localMessageRemoved(InstantMessageData message) {
    }

    @Override
    public void localListMessagesRemoved(List<InstantMessageData> messages) {
        // Emits the exact list the store reported.
        mListMessagesRemoved.onNext(messages);
    }

    @Override
    public void localConversationUpdated(ImConversationData conversation) {
    }

    @Override
    public void localMessageUpdated(InstantMessageData message) {
    }

    @Override
    public void localMessagesUpdated(List<InstantMessageData> messages) {
        // Emits the exact list the store reported.
        mListMessagesUpdated.onNext(messages);
    }

    @Override
    public void localMessagesRead(List<InstantMessageData> messages) {
        // Emits the exact list the store reported.
        mMessagesRead.onNext(messages);
    }

    @Override
    public void localMessagesMarkedRead(Integer numberOfRows) {
    }

    @Override
    public void localDataChanged(Object data) {
        // Emits the exact object the store reported.
        mDataChanged.onNext(data);
    }

    //endregion
}
