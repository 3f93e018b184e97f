/*
 * Declares the remote message sync operations: counting messages, fetching conversations and
 * revision ranges, and pushing updated or new messages and conversations. The query-named methods
 * all return void, and the only callback channel the interface itself declares is
 * IRemoteSyncObserver registration through attachObserver and detachObserver.
 */
package com.lanvino.common.controller.remotesync;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData;
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData;

import java.util.ArrayList;
import java.util.List;

public interface IRemoteSync {

    void getMessageCount(@Nullable Account account);

    boolean isLoggedIn();

    void fetchRangeRevision(long drbId, int range);

    void fetchConversations(@NonNull ArrayList<ImConversationData> imConversationArrayList);

    /**
     * This overload takes a count instead of the list of conversation data that the other
     * fetchConversations takes.
     */
    void fetchConversations(int count);

    void updateMessage(@Nullable InstantMessageData instantMessageData);

    void updateImConversation(@Nullable ImConversationData imConversationData);

    void syncNewMessage(@Nullable InstantMessageData instantMessageData);

    void syncNewMessages(@NonNull List<InstantMessageData> instantMessageDataList);

    void attachObserver(@NonNull IRemoteSyncObserver iRemoteSyncObserver);

    void detachObserver(@NonNull IRemoteSyncObserver iRemoteSyncObserver);
}
