/** Stand-in for the CounterPath SDK (com.counterpath.sdk, not served by any registry): remote sync callbacks. */
package com.counterpath.sdk.handler;

import com.counterpath.sdk.SipRemoteSync;
import com.counterpath.sdk.pb.Remotesync.RemoteSyncEvents;

public interface SipRemoteSyncHandler {
    void onSetAccounts(SipRemoteSync sender, RemoteSyncEvents.SetAccountsEvent e);
    void onNotificationUpdate(SipRemoteSync sender, RemoteSyncEvents.NotificationUpdateEvent e);
    void onSyncItemsComplete(SipRemoteSync sender, RemoteSyncEvents.SyncItemsCompleteEvent e);
    void onUpdateItemComplete(SipRemoteSync sender, RemoteSyncEvents.UpdateItemCompleteEvent e);
    void onFetchRangeComplete(SipRemoteSync sender, RemoteSyncEvents.FetchRangeCompleteEvent e);
    void onFetchConversationComplete(SipRemoteSync sender, RemoteSyncEvents.FetchConversationsCompleteEvent e);
    void onMessageCount(SipRemoteSync sender, RemoteSyncEvents.MessageCountEvent e);
    void onError(SipRemoteSync sender, RemoteSyncEvents.OnErrorEvent e);
    void onConnectionState(SipRemoteSync sender, RemoteSyncEvents.ConnectionStateEvent e);
    void onTimestampDelta(SipRemoteSync sender, RemoteSyncEvents.TimestampDeltaEvent e);

    class SipRemoteSyncAdapter implements SipRemoteSyncHandler {
        @Override public void onSetAccounts(SipRemoteSync sender, RemoteSyncEvents.SetAccountsEvent e) { }
        @Override public void onNotificationUpdate(SipRemoteSync sender, RemoteSyncEvents.NotificationUpdateEvent e) { }
        @Override public void onSyncItemsComplete(SipRemoteSync sender, RemoteSyncEvents.SyncItemsCompleteEvent e) { }
        @Override public void onUpdateItemComplete(SipRemoteSync sender, RemoteSyncEvents.UpdateItemCompleteEvent e) { }
        @Override public void onFetchRangeComplete(SipRemoteSync sender, RemoteSyncEvents.FetchRangeCompleteEvent e) { }
        @Override public void onFetchConversationComplete(SipRemoteSync sender, RemoteSyncEvents.FetchConversationsCompleteEvent e) { }
        @Override public void onMessageCount(SipRemoteSync sender, RemoteSyncEvents.MessageCountEvent e) { }
        @Override public void onError(SipRemoteSync sender, RemoteSyncEvents.OnErrorEvent e) { }
        @Override public void onConnectionState(SipRemoteSync sender, RemoteSyncEvents.ConnectionStateEvent e) { }
        @Override public void onTimestampDelta(SipRemoteSync sender, RemoteSyncEvents.TimestampDeltaEvent e) { }
    }
}
