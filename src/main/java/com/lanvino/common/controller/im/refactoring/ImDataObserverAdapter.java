/*
 * Gives an empty body to every IImDataObserver callback. A listener can extend it, override only
 * the events it handles, and attach through IImData.attachObserver. No method keeps state or
 * returns a value, so an override that calls super changes nothing.
 */
package com.lanvino.common.controller.im.refactoring;

import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData;
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData;

import java.util.HashMap;
import java.util.List;

/** An IImDataObserver that ignores every event; subclasses override the ones they need. */
public class ImDataObserverAdapter implements IImDataObserver {
    /**
     * Empty, so conversation additions are ignored unless a subclass overrides this.
     */
    @Override
    public void onConversationAdded(ImConversationData conversation) {
    }

    @Override
    public void onBulkConversationsAdded(HashMap<Long, ImConversationData> conversations) {
    }

    @Override
    public void onConversationUpdated(Long conversationId) {
    }

    @Override
    public void onConversationRemoved(ImConversationData conversation) {
    }

    @Override
    public void onConversationMarkedRead(ImConversationData conversation) {
    }

    /**
     * The id and the message come together; an override need not look the message up again.
     */
    @Override
    public void onMessageAdded(Long messageId, InstantMessageData message) {
    }

    @Override
    public void onBulkMessagesAdded(HashMap<Long, InstantMessageData> messages) {
    }

    @Override
    public void onMessageUpdated(InstantMessageData message) {
    }

    @Override
    public void onMessagesUpdated(List<InstantMessageData> messages) {
    }

    @Override
    public void onMessageRemoved(InstantMessageData message) {
    }

    @Override
    public void onBulkMessagesRemoved(List<InstantMessageData> messages) {
    }

    @Override
    public void onMessagesRead(List<InstantMessageData> messages) {
    }

    @Override
    public void onMessagesMarkedRead(Integer numberOfRows) {
    }

    /**
     * Override this to refresh badges; it carries no data, so the override must query the counts
     * itself.
     */
    @Override
    public void onCounterUpdated() {
    }

    @Override
    public void onOwnerIsChanged() {
    }

    @Override
    public void onMessagesFetched() {
    }

    /**
     * Restates the interface's empty default so subclasses override it the same way as the rest.
     */
    @Override
    public void onComposingEvent(Long conversationId, boolean isComposing) {
    }
}
