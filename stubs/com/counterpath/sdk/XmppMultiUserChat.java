/** Stand-in for the CounterPath SDK (com.counterpath.sdk, not served by any registry): one group chat of an XMPP account. */
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Xmppmultiuserchat;
import com.counterpath.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Rooms live on the service as a server keeps them: state, members (owner first) and the chats
 * joined to it. A message sent is confirmed to the sender and delivered to every joined chat.
 */
public class XmppMultiUserChat {
    static final class Room {
        final String key;
        final Xmppmultiuserchat.RoomState state = new Xmppmultiuserchat.RoomState();
        /** bare JID to nickname */
        final Map<String, String> members = new LinkedHashMap<>();
        final List<XmppMultiUserChat> joined = new CopyOnWriteArrayList<>();

        Room(String key) {
            this.key = key;
        }
    }

    /**
     * Rooms are kept in this process's memory, first by service name and then by room key. Only
     * chats in this process can find, join or hear from a room, whereas on XMPP the conference
     * server holds rooms for every client that connects.
     */
    private static final Map<String, Map<String, Room>> sServices = new ConcurrentHashMap<>();
    private static final AtomicInteger sRoomCount = new AtomicInteger(1);
    private static final AtomicInteger sMessageCount = new AtomicInteger(1);

    private final XmppApiMultiUserChat mApi;
    private Room mRoom;
    private String mNickname = "";
    private String mInvitedTo;

    XmppMultiUserChat(XmppApiMultiUserChat api) {
        mApi = api;
    }

    static List<Room> rooms(String service) {
        Map<String, Room> rooms = sServices.get(service);
        return rooms == null ? new ArrayList<>() : new ArrayList<>(rooms.values());
    }

    private Map<String, Room> service() {
        Map<String, Room> rooms = sServices.get(mApi.service());
        if (rooms == null) {
            rooms = new ConcurrentHashMap<>();
            sServices.put(mApi.service(), rooms);
        }
        return rooms;
    }

    public XmppApiMultiUserChat getApi() {
        return mApi;
    }

    /** An empty room name makes a new room with a name the service picks. */
    public void join(String room, String nickname, String password, String history, List<?> participants) {
        boolean isNew = false;
        synchronized (XmppMultiUserChat.class) {
            String key = room == null || room.isEmpty() ? "room" + sRoomCount.getAndIncrement() + "-" + mApi.jid().hashCode() : bare(room);
            Room r = service().get(key);
            if (r == null) {
                r = new Room(key);
                r.state.setName(key).setCreation(now()).setIsPublic(false);
                service().put(key, r);
                isNew = true;
            }
            mRoom = r;
            mNickname = nickname == null ? "" : nickname;
            r.members.put(mApi.jid(), mNickname);
            if (!r.joined.contains(this)) {
                r.joined.add(this);
            }
        }
        final Room r = mRoom;
        final boolean newRoom = isNew;
        final XmppMultiUserChatEvents.ParticipantAddedEvent added = new XmppMultiUserChatEvents.ParticipantAddedEvent()
                .setNickname(mNickname).setState(new Xmppmultiuserchat.ParticipantState().setJid(mApi.jid()).setIsOwner(newRoom));
        final XmppMultiUserChatEvents.MultiUserChatReadyEvent ready = new XmppMultiUserChatEvents.MultiUserChatReadyEvent()
                .setRoom(r.key).setIsNewRoom(newRoom);
        mApi.deliver(h -> {
            h.onParticipantAdded(this, added);
            h.onMultiUserChatReady(this, ready);
        });
        reportState();
    }

    /** Joins the room this chat was invited to. */
    public void accept(String nickname, String history, List<?> participants) {
        if (mInvitedTo != null) {
            join(mInvitedTo, nickname, "", history, participants);
        }
    }

    public void leave(String reason) {
        Room r = mRoom;
        if (r == null) {
            return;
        }
        // The other joined chats get no event when a chat leaves here, and the member entry stays.
        // An XEP-0045 room instead broadcasts the leaving occupant's unavailable presence to the
        // occupants who remain.
        r.joined.remove(this);
        mRoom = null;
        final XmppMultiUserChatEvents.LocalUserLeftEvent left = new XmppMultiUserChatEvents.LocalUserLeftEvent().setReason(reason);
        mApi.deliver(h -> h.onLocalUserLeft(this, left));
    }

    public void destroy(String reason, String alternate, String password) {
        Room r = mRoom;
        if (r == null) {
            return;
        }
        // Any chat in the room can destroy it, because no owner check is made here. XEP-0045 lets
        // only the room owner destroy a room and refuses the request from anyone else.
        service().remove(r.key);
        for (XmppMultiUserChat chat : r.joined) {
            chat.leave(reason);
        }
    }

    public void invite(String jid, String reason) {
        final Room r = mRoom;
        if (r == null || jid == null) {
            return;
        }
        final String invitee = jid.indexOf('/') < 0 ? jid : jid.substring(0, jid.indexOf('/'));
        r.members.put(invitee, "");
        long now = System.currentTimeMillis();
        // Invitations reach only accounts whose API object lives in this process and shares this
        // service name. Through a real server, the invitee's client receives the invitation
        // wherever it runs.
        for (XmppApiMultiUserChat api : XmppApiMultiUserChat.all()) {
            if (api.jid().equals(invitee) && api.service().equals(mApi.service())) {
                XmppMultiUserChat chat = api.newChat();
                chat.mInvitedTo = r.key;
                final XmppMultiUserChatEvents.MultiUserChatInvitationReceivedEvent event = new XmppMultiUserChatEvents.MultiUserChatInvitationReceivedEvent()
                        .setRoom(r.key).setJid(mApi.jid()).setReason(reason).setTimeStamp(now / 1000).setMillisecond(now % 1000);
                api.deliver(h -> h.onMultiUserChatInvitationReceived(chat, event));
            }
        }
    }

    /** Returns the id that the send confirmation carries, or -1 when this chat is in no room. */
    public int sendMessage(String plain, String html) {
        final int id = sMessageCount.getAndIncrement();
        final Room r = mRoom;
        if (r == null) {
            final XmppMultiUserChatEvents.SendMessageFailureEvent failed = new XmppMultiUserChatEvents.SendMessageFailureEvent().setMessage(id);
            mApi.deliver(h -> h.onSendMessageFailure(this, failed));
            return id;
        }
        final String messageId = r.key + "-" + id;
        final XmppMultiUserChatEvents.SendMessageSuccessEvent sent = new XmppMultiUserChatEvents.SendMessageSuccessEvent()
                .setMessage(id).setMessageId(messageId);
        mApi.deliver(h -> h.onSendMessageSuccess(this, sent));
        // The new-message event carries the sender's bare JID in its nickname field. An XEP-0045
        // room instead sends messages to occupants from the sender's room nickname.
        final XmppMultiUserChatEvents.MultiUserChatNewMessageEvent message = new XmppMultiUserChatEvents.MultiUserChatNewMessageEvent()
                .setMessageId(messageId).setNickname(mApi.jid()).setPlain(plain).setHtml(html)
                .setTimestamp(System.currentTimeMillis() / 1000);
        for (final XmppMultiUserChat chat : r.joined) {
            chat.mApi.deliver(h -> h.onMultiUserChatNewMessage(chat, message));
        }
        return id;
    }

    public void requestConfigurations() {
        Room r = mRoom;
        if (r == null) {
            return;
        }
        final XmppMultiUserChatEvents.MultiUserChatConfigurationRequestedEvent event = new XmppMultiUserChatEvents.MultiUserChatConfigurationRequestedEvent();
        event.getConfigurations().setInstructions("Configure the room");
        Xmppmultiuserchat.XmppDataForm form = event.getXmppDataForm();
        form.addFields(new Xmppmultiuserchat.XmppDataForm.Field().setName("muc#roomconfig_roomname").setLabel("Name").addValues(r.state.getName()));
        form.addFields(new Xmppmultiuserchat.XmppDataForm.Field().setName("muc#roomconfig_roomdesc").setLabel("Description").addValues(r.state.getDescription()));
        form.addFields(new Xmppmultiuserchat.XmppDataForm.Field().setName("muc#roomconfig_persistentroom").setLabel("Persistent").addValues(r.state.isPersistent() ? "1" : "0"));
        form.addFields(new Xmppmultiuserchat.XmppDataForm.Field().setName("muc#roomconfig_publicroom").setLabel("Public").addValues(r.state.isPublic() ? "1" : "0"));
        mApi.deliver(h -> h.onMultiUserChatConfigurationRequested(this, event));
    }

    public void setConfigurations(Xmppmultiuserchat.XmppDataForm form) {
        Room r = mRoom;
        if (r == null || form == null) {
            return;
        }
        String v;
        if ((v = form.value("muc#roomconfig_roomname")) != null) r.state.setName(v);
        if ((v = form.value("muc#roomconfig_roomdesc")) != null) r.state.setDescription(v);
        if ((v = form.value("muc#roomconfig_persistentroom")) != null) r.state.setIsPersistent("1".equals(v));
        if ((v = form.value("muc#roomconfig_publicroom")) != null) r.state.setIsPublic("1".equals(v));
        for (XmppMultiUserChat chat : r.joined) {
            chat.reportState();
        }
    }

    /** listType 3 is the member list. */
    public void requestList(int listType) {
        Room r = mRoom;
        if (r == null) {
            return;
        }
        final XmppMultiUserChatEvents.MultiUserChatListRequestedEvent event = new XmppMultiUserChatEvents.MultiUserChatListRequestedEvent().setXmppMultiUserChatListType(listType);
        if (listType == 3) {
            boolean first = true;
            for (Map.Entry<String, String> m : r.members.entrySet()) {
                event.getConfigurationsListItemsList().add(new Xmppmultiuserchat.ListItem().setJid(m.getKey()).setNick(m.getValue())
                        .setAffiliation(first ? 1 : 3).setRole(first ? 1 : 2));
                first = false;
            }
        }
        mApi.deliver(h -> h.onMultiUserChatListRequested(this, event));
    }

    /** Asks for the room's state; it arrives in onMultiUserChatRoomStateChanged. */
    public Xmppmultiuserchat.RoomState getRoomInfo() {
        reportState();
        return mRoom == null ? null : mRoom.state;
    }

    private void reportState() {
        Room r = mRoom;
        if (r == null) {
            return;
        }
        final XmppMultiUserChatEvents.MultiUserChatRoomStateChangedEvent event = new XmppMultiUserChatEvents.MultiUserChatRoomStateChangedEvent()
                .setState(new Xmppmultiuserchat.RoomState().setName(r.state.getName()).setDescription(r.state.getDescription())
                        .setCreation(r.state.getCreation()).setIsPublic(r.state.isPublic()).setIsPersistent(r.state.isPersistent()));
        mApi.deliver(h -> h.onMultiUserChatRoomStateChanged(this, event));
    }

    private static String bare(String jid) {
        int at = jid.indexOf('@');
        return at < 0 ? jid : jid.substring(0, at);
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }
}
