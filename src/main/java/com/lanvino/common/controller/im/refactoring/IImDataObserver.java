/*
 * Receives the hub's change events after the local store has written conversations or messages,
 * plus counter, owner-change, fetch and composing events. In ImData each write event comes from a
 * fire method and goes to every attached observer. onComposingEvent has an empty default, so
 * implementers that ignore typing need not override it. ImDataObserverAdapter gives empty bodies
 * for all.
 */
package com.lanvino.common.controller.im.refactoring;

import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData;
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData;

import java.util.HashMap;
import java.util.List;

/** Observer of the IM data hub. */
public interface IImDataObserver {
    void onConversationAdded(ImConversationData conversation);

    void onBulkConversationsAdded(HashMap<Long, ImConversationData> conversations);

    /**
     * Carries only the id; the observer reloads the conversation if it needs it.
     */
    void onConversationUpdated(Long conversationId);

    void onConversationRemoved(ImConversationData conversation);

    void onConversationMarkedRead(ImConversationData conversation);

    void onMessageAdded(Long messageId, InstantMessageData message);

    void onBulkMessagesAdded(HashMap<Long, InstantMessageData> messages);

    void onMessageUpdated(InstantMessageData message);

    void onMessagesUpdated(List<InstantMessageData> messages);

    void onMessageRemoved(InstantMessageData message);

    void onBulkMessagesRemoved(List<InstantMessageData> messages);

    void onMessagesRead(List<InstantMessageData> messages);

    /**
     * Carries the number of rows the store changed, not the messages.
     */
    void onMessagesMarkedRead(Integer numberOfRows);

    void onCounterUpdated();

    void onOwnerIsChanged();

    void onMessagesFetched();

    default void onComposingEvent(Long conversationId, boolean isComposing) {
    }
}
