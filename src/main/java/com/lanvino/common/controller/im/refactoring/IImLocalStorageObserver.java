/*
 * Receives the local IM store's reports after each write, in three shapes: single items, lists,
 * and maps keyed by id. ImData registers as one of these. It uses only the list, read and
 * data-changed callbacks, which feed its Rx streams, and leaves the rest empty.
 */
package com.lanvino.common.controller.im.refactoring;

import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData;
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData;

import java.util.HashMap;
import java.util.List;

/** Told of every write the local IM store has made. */
public interface IImLocalStorageObserver {
    void localConversationAdded(ImConversationData conversation);

    void localConversationListAdded(List<ImConversationData> conversations);

    /**
     * The map pairs each stored conversation with its id.
     */
    void localBulkConversationsAdded(HashMap<Long, ImConversationData> conversations);

    void localMessageAdded(Long messageId, InstantMessageData message);

    void localListMessagesAdded(List<InstantMessageData> messages);

    void localBulkMessagesAdded(HashMap<Long, InstantMessageData> messages);

    void localConversationRemoved(ImConversationData conversation);

    void localMessageRemoved(InstantMessageData message);

    void localListMessagesRemoved(List<InstantMessageData> messages);

    void localConversationUpdated(ImConversationData conversation);

    void localMessageUpdated(InstantMessageData message);

    void localMessagesUpdated(List<InstantMessageData> messages);

    void localMessagesRead(List<InstantMessageData> messages);

    /**
     * Reports how many rows were marked read, not which messages.
     */
    void localMessagesMarkedRead(Integer numberOfRows);

    /**
     * The payload is untyped; ImData passes it on unchanged to its data-changed stream.
     */
    void localDataChanged(Object data);
}
