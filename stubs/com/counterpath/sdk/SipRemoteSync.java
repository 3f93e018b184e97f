/** Stand-in for the CounterPath SDK (com.counterpath.sdk, not served by any registry): a remote sync session. */
package com.counterpath.sdk;

import com.counterpath.sdk.handler.SipRemoteSyncHandler;
import com.counterpath.sdk.pb.Remotesync;
import com.counterpath.sdk.pb.Remotesync.RemoteSyncEvents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The sync server is kept here, one store per web socket URL: items uploaded get a server id and
 * a revision, later fetches return them, and changes reach the other sessions of the same server
 * as notification updates.
 */
public class SipRemoteSync {
    private static final class Store {
        final List<Remotesync.RemoteSyncItem> items = new ArrayList<>();
        final Map<Long, Long> revisions = new ConcurrentHashMap<>();
        final List<SipRemoteSync> sessions = new CopyOnWriteArrayList<>();
        long revision;
        long nextServerId = 1;
    }

    private static final Map<String, Store> sServers = new ConcurrentHashMap<>();
    private static final AtomicLong sRequests = new AtomicLong(1);

    private final List<SipRemoteSyncHandler> mHandlers = new CopyOnWriteArrayList<>();
    private Remotesync.RemoteSyncSettings mSettings = new Remotesync.RemoteSyncSettings();
    private Store mStore;
    private int mState;

    SipRemoteSync(SipRemoteSyncHandler handler) {
        mHandlers.add(handler);
    }

    boolean removeHandler(SipRemoteSyncHandler handler) {
        mHandlers.remove(handler);
        return mHandlers.isEmpty();
    }

    public void ConfigureSettings(Remotesync.RemoteSyncSettings settings) {
        mSettings = settings;
    }

    public void Connect() {
        String url = mSettings.getWebSocketSettings().getWebSocketURL();
        setState(1);
        if (url.isEmpty()) {
            setState(3);
            error(0, "1", "No server to connect to");
            return;
        }
        Store store = sServers.get(url);
        if (store == null) {
            store = new Store();
            sServers.put(url, store);
        }
        mStore = store;
        store.sessions.add(this);
        setState(2);
        final RemoteSyncEvents.TimestampDeltaEvent delta = new RemoteSyncEvents.TimestampDeltaEvent().setTimestampDelta(0);
        post(h -> h.onTimestampDelta(this, delta));
    }

    public void Disconnect() {
        if (mStore != null) {
            mStore.sessions.remove(this);
            mStore = null;
        }
        if (mState != 0) {
            setState(0);
        }
    }

    public long setAccounts(List<String> accounts) {
        long id = sRequests.getAndIncrement();
        mSettings.getAccountsList().clear();
        mSettings.getAccountsList().addAll(accounts);
        final RemoteSyncEvents.SetAccountsEvent event = new RemoteSyncEvents.SetAccountsEvent().setRequestID(id);
        post(h -> h.onSetAccounts(this, event));
        return id;
    }

    public long syncItem(Remotesync.RemoteSyncItem item) {
        return syncItems(Collections.singletonList(item));
    }

    public long syncItems(List<Remotesync.RemoteSyncItem> items) {
        final long id = sRequests.getAndIncrement();
        Store s = connected(id);
        if (s == null) {
            return id;
        }
        final RemoteSyncEvents.SyncItemsCompleteEvent done = new RemoteSyncEvents.SyncItemsCompleteEvent().setRequestID(id);
        final RemoteSyncEvents.NotificationUpdateEvent others = new RemoteSyncEvents.NotificationUpdateEvent();
        synchronized (s) {
            s.revision++;
            for (Remotesync.RemoteSyncItem in : items) {
                Remotesync.RemoteSyncItem stored = byClientId(s, in.getClientID());
                boolean preexists = stored != null;
                if (stored == null) {
                    stored = new Remotesync.RemoteSyncItem(in).setServerID(s.nextServerId++);
                    s.items.add(stored);
                } else {
                    stored.setItemRead(stored.getItemRead() || in.getItemRead()).setItemDeleted(stored.getItemDeleted() || in.getItemDeleted());
                }
                s.revisions.put(stored.getServerID(), s.revision);
                done.getItemsList().add(new Remotesync.RemoteSyncItemUpdate().setClientID(stored.getClientID()).setServerID(stored.getServerID())
                        .setItemRead(stored.getItemRead()).setItemDeleted(stored.getItemDeleted()).setPreexists(preexists));
                others.getItemsList().add(new Remotesync.RemoteSyncItem(stored));
            }
            done.setRevision(s.revision);
            others.setRevision(s.revision);
        }
        post(h -> h.onSyncItemsComplete(this, done));
        notifyOthers(s, others);
        return id;
    }

    public long updateItem(long serverId, String clientId, boolean read, boolean deleted, int direction) {
        final long id = sRequests.getAndIncrement();
        Store s = connected(id);
        if (s == null) {
            return id;
        }
        final RemoteSyncEvents.UpdateItemCompleteEvent done = new RemoteSyncEvents.UpdateItemCompleteEvent().setRequestID(id);
        final RemoteSyncEvents.NotificationUpdateEvent others = new RemoteSyncEvents.NotificationUpdateEvent();
        synchronized (s) {
            Remotesync.RemoteSyncItem stored = null;
            for (Remotesync.RemoteSyncItem i : s.items) {
                if (i.getServerID() == serverId) {
                    stored = i;
                }
            }
            if (stored == null) {
                error(id, "404", "No item with server id " + serverId);
                return id;
            }
            s.revision++;
            stored.setItemRead(read).setItemDeleted(deleted);
            s.revisions.put(serverId, s.revision);
            done.setRevision(s.revision).setDelta(new Remotesync.RemoteSyncItemUpdate().setServerID(serverId).setClientID(stored.getClientID())
                    .setItemRead(read).setItemDeleted(deleted).setPreexists(true));
            others.getItemsList().add(new Remotesync.RemoteSyncItem(stored));
            others.setRevision(s.revision);
        }
        post(h -> h.onUpdateItemComplete(this, done));
        notifyOthers(s, others);
        return id;
    }

    /** Marks the conversation's items up to lastModTime read and/or deleted. */
    public long updateConversation(String account, String conversationId, long lastModTime, boolean read, boolean deleted) {
        final long id = sRequests.getAndIncrement();
        Store s = connected(id);
        if (s == null) {
            return id;
        }
        final RemoteSyncEvents.NotificationUpdateEvent update = new RemoteSyncEvents.NotificationUpdateEvent();
        synchronized (s) {
            s.revision++;
            for (Remotesync.RemoteSyncItem i : s.items) {
                if (i.getConversationID().equals(conversationId) && (account == null || account.isEmpty() || account.equals(i.getAccount()))
                        && i.getClientTimestamp() <= lastModTime) {
                    i.setItemRead(i.getItemRead() || read).setItemDeleted(i.getItemDeleted() || deleted);
                    s.revisions.put(i.getServerID(), s.revision);
                    update.getItemsList().add(new Remotesync.RemoteSyncItem(i));
                }
            }
            update.setRevision(s.revision);
        }
        for (SipRemoteSync session : s.sessions) {
            session.post(h -> h.onNotificationUpdate(session, update));
        }
        return id;
    }

    public long fetchRangeRevision(long lowestRevision, long highestRevision, List<Integer> itemTypes, String conversationId, String account,
                                   boolean includeDeleted, int count, int offset, boolean ascending) {
        final long id = sRequests.getAndIncrement();
        Store s = connected(id);
        if (s == null) {
            return id;
        }
        List<Remotesync.RemoteSyncItem> found = new ArrayList<>();
        synchronized (s) {
            for (Remotesync.RemoteSyncItem i : s.items) {
                long rev = s.revisions.get(i.getServerID());
                if ((itemTypes == null || itemTypes.isEmpty() || itemTypes.contains(i.getItemType()))
                        && (conversationId == null || conversationId.isEmpty() || conversationId.equals(i.getConversationID()))
                        && (account == null || account.isEmpty() || account.equals(i.getAccount()))
                        && (includeDeleted || !i.getItemDeleted())
                        && rev >= lowestRevision && (highestRevision <= 0 || rev <= highestRevision)) {
                    found.add(new Remotesync.RemoteSyncItem(i));
                }
            }
        }
        Collections.sort(found, (a, b) -> Long.compare(b.getClientTimestamp(), a.getClientTimestamp()));
        if (ascending) {
            Collections.reverse(found);
        }
        final RemoteSyncEvents.FetchRangeCompleteEvent done = new RemoteSyncEvents.FetchRangeCompleteEvent().setRequestID(id);
        for (int i = Math.max(offset, 0); i < found.size() && done.getItemsCount() < count; i++) {
            done.getItemsList().add(found.get(i));
        }
        post(h -> h.onFetchRangeComplete(this, done));
        return id;
    }

    /** The conversations with items changed in the revision range (highestRevision 0: no upper bound). */
    public long fetchConversations(long lowestRevision, long highestRevision, int count, int offset) {
        return fetchConversations(null, lowestRevision, highestRevision, count, offset);
    }

    public long fetchConversations(List<String> conversationIds) {
        return fetchConversations(conversationIds, 0, 0, Integer.MAX_VALUE, 0);
    }

    private long fetchConversations(List<String> conversationIds, long lowestRevision, long highestRevision, int count, int offset) {
        final long id = sRequests.getAndIncrement();
        Store s = connected(id);
        if (s == null) {
            return id;
        }
        Map<String, Remotesync.RemoteSyncConversationThreadItem> threads = new LinkedHashMap<>();
        synchronized (s) {
            List<Remotesync.RemoteSyncItem> sorted = new ArrayList<>(s.items);
            Collections.sort(sorted, (a, b) -> Long.compare(b.getClientTimestamp(), a.getClientTimestamp()));
            Set<String> changed = new HashSet<>();
            for (Remotesync.RemoteSyncItem i : sorted) {
                long rev = s.revisions.get(i.getServerID());
                if (rev >= lowestRevision && (highestRevision <= 0 || rev <= highestRevision)) {
                    changed.add(i.getConversationID());
                }
            }
            for (Remotesync.RemoteSyncItem i : sorted) {
                if (i.getItemDeleted() || !changed.contains(i.getConversationID())
                        || (conversationIds != null && !conversationIds.contains(i.getConversationID()))) {
                    continue;
                }
                Remotesync.RemoteSyncConversationThreadItem t = threads.get(i.getConversationID());
                if (t == null) {
                    t = new Remotesync.RemoteSyncConversationThreadItem().setLatestMessage(new Remotesync.RemoteSyncItem(i));
                    threads.put(i.getConversationID(), t);
                }
                t.setTotalMessages(t.getTotalMessages() + 1);
                if (!i.getItemRead()) {
                    t.setUnreadMessages(t.getUnreadMessages() + 1);
                }
            }
        }
        final RemoteSyncEvents.FetchConversationsCompleteEvent done = new RemoteSyncEvents.FetchConversationsCompleteEvent().setRequestID(id);
        List<Remotesync.RemoteSyncConversationThreadItem> all = new ArrayList<>(threads.values());
        for (int i = Math.max(offset, 0); i < all.size() && done.getItemsList().size() < count; i++) {
            done.getItemsList().add(all.get(i));
        }
        post(h -> h.onFetchConversationComplete(this, done));
        return id;
    }

    public long getMessageCount(String account, List<Integer> itemTypes) {
        final long id = sRequests.getAndIncrement();
        Store s = connected(id);
        if (s == null) {
            return id;
        }
        int unread = 0, total = 0;
        synchronized (s) {
            for (Remotesync.RemoteSyncItem i : s.items) {
                if (!i.getItemDeleted() && (account == null || account.isEmpty() || account.equals(i.getAccount()))
                        && (itemTypes == null || itemTypes.isEmpty() || itemTypes.contains(i.getItemType()))) {
                    total++;
                    if (!i.getItemRead()) {
                        unread++;
                    }
                }
            }
        }
        final RemoteSyncEvents.MessageCountEvent done = new RemoteSyncEvents.MessageCountEvent().setRequestID(id).setUnread(unread).setTotal(total);
        post(h -> h.onMessageCount(this, done));
        return id;
    }

    private Store connected(long requestId) {
        Store s = mStore;
        if (s == null) {
            error(requestId, "2", "Not connected");
        }
        return s;
    }

    private static Remotesync.RemoteSyncItem byClientId(Store s, String clientId) {
        if (clientId == null || clientId.isEmpty()) {
            return null;
        }
        for (Remotesync.RemoteSyncItem i : s.items) {
            if (clientId.equals(i.getClientID())) {
                return i;
            }
        }
        return null;
    }

    private void notifyOthers(Store s, final RemoteSyncEvents.NotificationUpdateEvent event) {
        for (SipRemoteSync session : s.sessions) {
            if (session != this) {
                session.post(h -> h.onNotificationUpdate(session, event));
            }
        }
    }

    private void setState(int state) {
        final RemoteSyncEvents.ConnectionStateEvent event = new RemoteSyncEvents.ConnectionStateEvent().setPreviousState(mState).setCurrentState(state);
        mState = state;
        post(h -> h.onConnectionState(this, event));
    }

    private void error(long requestId, String code, String message) {
        final RemoteSyncEvents.OnErrorEvent event = new RemoteSyncEvents.OnErrorEvent().setRequestID(requestId).setErrorCode(code).setErrorMessage(message);
        post(h -> h.onError(this, event));
    }

    private void post(final java.util.function.Consumer<SipRemoteSyncHandler> event) {
        SdkThread.post(() -> {
            for (SipRemoteSyncHandler h : mHandlers) {
                event.accept(h);
            }
        });
    }
}
