/** Stand-in for the CounterPath SDK (com.counterpath.sdk, not served by any registry): the group chat API of an XMPP account. */
package com.counterpath.sdk;

import com.counterpath.sdk.handler.XmppMultiUserChatHandler;
import com.counterpath.sdk.pb.Xmppmultiuserchat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The group chat service ("conference." + the account's domain) is held here: its rooms, and each
 * user's bookmarks. Bookmarks and the room list are requested by reading them; they arrive as events.
 */
public class XmppApiMultiUserChat {
    private static final Map<XmppAccount, XmppApiMultiUserChat> sApis = new WeakHashMap<>();
    /**
     * Bookmarks are kept in this process's memory under the account's JID, so they are lost when
     * the process ends and are shared only by accounts in this process; an XMPP server stores
     * bookmarks with the user's account.
     */
    private static final Map<String, List<Xmppmultiuserchat.RoomBookmark>> sBookmarks = new ConcurrentHashMap<>();

    private final XmppAccount mAccount;
    private final List<XmppMultiUserChatHandler> mHandlers = new CopyOnWriteArrayList<>();

    private XmppApiMultiUserChat(XmppAccount account) {
        mAccount = account;
    }

    public static synchronized XmppApiMultiUserChat get(XmppAccount account) {
        XmppApiMultiUserChat api = sApis.get(account);
        if (api == null) {
            api = new XmppApiMultiUserChat(account);
            sApis.put(account, api);
        }
        return api;
    }

    static synchronized List<XmppApiMultiUserChat> all() {
        return new ArrayList<>(sApis.values());
    }

    public XmppAccount getAccount() {
        return mAccount;
    }

    public void addHandler(XmppMultiUserChatHandler handler) {
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void removeHandler(XmppMultiUserChatHandler handler) {
        mHandlers.remove(handler);
    }

    public XmppMultiUserChat newChat() {
        return new XmppMultiUserChat(this);
    }

    String jid() {
        return mAccount.getSettings().getUsername() + "@" + mAccount.getSettings().getDomain();
    }

    String service() {
        return "conference." + mAccount.getSettings().getDomain();
    }

    /** Asks for the stored bookmarks; they arrive in onRoomBookmarksReceived. */
    public List<Xmppmultiuserchat.RoomBookmark> getRoomBookmarks() {
        List<Xmppmultiuserchat.RoomBookmark> stored = sBookmarks.get(jid());
        final Xmppmultiuserchat.XmppMultiUserChatEvents.RoomBookmarksReceivedEvent event = new Xmppmultiuserchat.XmppMultiUserChatEvents.RoomBookmarksReceivedEvent();
        if (stored != null) {
            event.getBookmarksList().addAll(stored);
        }
        final XmppMultiUserChat chat = newChat();
        deliver(h -> h.onRoomBookmarksReceived(chat, event));
        return new ArrayList<>(event.getBookmarksList());
    }

    public void setRoomBookmarks(List<Xmppmultiuserchat.RoomBookmark> bookmarks) {
        sBookmarks.put(jid(), new ArrayList<>(bookmarks));
    }

    /** Asks for the rooms the service lists for this user; they arrive in onRoomListRetrieved. */
    public List<Xmppmultiuserchat.RoomListItem> getRoomList() {
        final Xmppmultiuserchat.XmppMultiUserChatEvents.RoomListRetrievedEvent event = new Xmppmultiuserchat.XmppMultiUserChatEvents.RoomListRetrievedEvent();
        for (XmppMultiUserChat.Room room : XmppMultiUserChat.rooms(service())) {
            if (room.state.isPublic() || room.members.containsKey(jid())) {
                event.getRoomsList().add(new Xmppmultiuserchat.RoomListItem().setName(room.state.getName()).setJid(room.key + "@" + service()));
            }
        }
        deliver(h -> h.onRoomListRetrieved(mAccount, event));
        return new ArrayList<>(event.getRoomsList());
    }

    void connected() {
        final Xmppmultiuserchat.XmppMultiUserChatEvents.ServiceAvailabilityEvent event = new Xmppmultiuserchat.XmppMultiUserChatEvents.ServiceAvailabilityEvent().setService(service());
        final XmppMultiUserChat chat = newChat();
        deliver(h -> h.onServiceAvailability(chat, event));
    }

    void deliver(final Consumer<XmppMultiUserChatHandler> event) {
        SdkThread.post(() -> {
            for (XmppMultiUserChatHandler h : mHandlers) {
                event.accept(h);
            }
        });
    }
}
