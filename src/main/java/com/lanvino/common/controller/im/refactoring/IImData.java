/*
 * Declares one owner's IM and SMS data hub. It covers writes and lookups of conversations and
 * messages, unread counts, per-conversation draft text and remote-sync state, plus an observer
 * list and Rx streams for changes. In ImData, every read and write goes to the local store, and
 * the streams and observers hear of a change only after the store reports the write. The streams
 * replay nothing, so a caller that needs an event must subscribe or attach before the write.
 */
package com.lanvino.common.controller.im.refactoring;

import com.lanvino.common.controller.im.IImRemoteStorage;
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData;
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData;
import com.lanvino.common.controller.im.refactoring.roomdb.ChatRoomRepo;

import io.reactivex.Observable;

import java.util.List;
import java.util.Set;

/** The IM data hub of the current owner: conversations and messages, chat rooms, their streams. */
public interface IImData {
    void attachObserver(IImDataObserver observer);

    void detachObserver(IImDataObserver observer);

    ChatRoomRepo getChatRoomRepo();

    /**
     * In ImData these streams never complete or error. They emit the list each storage event
     * carries, not a fresh query.
     */
    Observable<List<InstantMessageData>> getObservableOnListMessagesAdded();

    Observable<List<InstantMessageData>> getObservableOnListMessagesRemoved();

    Observable<List<InstantMessageData>> getObservableOnListMessageUpdated();

    Observable<List<InstantMessageData>> getObservableOnMessagesRead();

    Observable<List<ImConversationData>> getObservableOnListConversationsAdded();

    Observable<Object> getObservableOnDataChanged();

    /** Emits the unread messages whenever the unread counters may have changed. */
    Observable<List<InstantMessageData>> getObservableOnCounterChanged();

    void setRemoteStorage(IImRemoteStorage remoteStorage);

    /**
     * Each entry is "<account type>|<account id>". A conversation syncs only when its key is in
     * this set, so an empty set turns syncing off.
     */
    void updateSyncableAccounts(Set<String> syncableAccounts);

    /**
     * Kept apart from the local unread count. ImData reports 0 for a conversation that was never
     * set.
     */
    void setRemoteSyncUnreadMessagesCount(long conversationId, int count);

    int getRemoteSyncUnreadMessagesCount(long conversationId);

    /**
     * ImData returns an empty string, never null, when no text was stored.
     */
    String getUnsentText(long conversationId);

    void setUnsentText(long conversationId, String text);

    /**
     * The message last passed to an add call, whether or not storing it worked; null before the
     * first add.
     */
    InstantMessageData getLastAddedMessage();

    void addConversation(ImConversationData conversation);

    void removeConversation(ImConversationData conversation);

    void addMessage(InstantMessageData message);

    /** Adds a message to the conversation with this remote key, once that conversation is stored. */
    void addMessage(InstantMessageData message, String remoteKey);

    void addMessages(List<InstantMessageData> messages);

    void updateMessage(InstantMessageData message);

    void removeMessage(InstantMessageData message);

    void removeBulkMessages(List<InstantMessageData> messages);

    void markMessagesRead(ImConversationData conversation);

    void markMessagesRead(long conversationId);

    void markMessagesRead(List<InstantMessageData> messages);

    ImConversationData getConversationById(long conversationId);

    ImConversationData getConversationByParticipants(String participants);

    ImConversationData getConversationByRemoteKeyAndType(String remoteKey, int type);

    InstantMessageData getMessageById(long messageId);

    InstantMessageData getMessageByExternalId(String externalId);

    InstantMessageData getLastMessageForConversation(long conversationId);

    /**
     * Pages a conversation's messages: skips offset messages, then returns at most count of them.
     */
    List<InstantMessageData> getNMessageWithOffsetForConversation(long conversationId, int offset, int count);

    int getNumberOfUnreadMessages();

    int getNumberOfUnreadMessagesForConversation(long conversationId);

    List<InstantMessageData> getUnreadMessages();

    List<InstantMessageData> getUnreadIMs();

    List<InstantMessageData> getUnreadSMSs();

    List<InstantMessageData> getUnreadMessagesForConversation(long conversationId);

    List<ImConversationData> getAllConversations();

    List<ImConversationData> getAllImConversationsByModTime();

    List<ImConversationData> getAllImConversationsByModTime(int offset);

    List<ImConversationData> getAllSmsConversationsByModTime();
}
