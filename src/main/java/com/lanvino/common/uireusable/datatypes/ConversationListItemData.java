/*
 * Fills the public fields one conversation-list row reads, with one constructor per source: a
 * stored conversation, or a chat room, which also sets isChatRoom and the fixed chat-room type.
 * The conversation constructor queries the buddy and IM controllers, so each call does those
 * lookups. After construction, updateDisplayData may replace the name and avatar with a matched
 * contact's, and the contact-matched flag records that match separately. Every date goes through
 * formatDate, and getUniqueIdentifier keeps ids from the two sources apart.
 */
package com.lanvino.common.uireusable.datatypes;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.im.refactoring.BuddyKeyUtils;
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData;
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData;
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom;
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoomState;
import com.lanvino.common.util.im.ParticipantsSet;

/**
 * One row of the conversation list: a one-to-one IM/SMS conversation (names from the buddy, else the stored display
 * name or the address; last message and its date) or a chat room (name, privacy, state, creation date).
 */
public class ConversationListItemData implements IdentifiableDataItem {

    /** Type given to chat-room rows; conversation rows keep the conversation's type. */
    public static final int TYPE_CHAT_ROOM = -10;

    /**
     * Stays -1 for a conversation without a stored id; such a row also gets no last-message
     * preview.
     */
    public long id;
    public int type;
    public String accountId = "";
    public String firstName = "";
    public String lastName = "";
    public String mucName = "";
    @Nullable
    public Bitmap avatar;
    public int statusResId;
    public boolean isChatRoom;
    public boolean isMultiUserChat;
    public boolean isPrivate;
    public boolean isSMS;
    public boolean hasBuddy;
    public boolean isUserOwner;
    @Nullable
    public ChatRoomState state;
    public String lastMessageText = "";
    public String lastMessageDate = "";
    public String creationDate = "";
    public int noOfUnreadMsgs;
    private boolean mContactMatched;

    public ConversationListItemData(@NonNull Context context, @NonNull ImConversationData conversation) {
        id = conversation.getId() != null ? conversation.getId() : -1;
        type = conversation.getType();
        accountId = nonNull(conversation.getAccountId());
        isSMS = conversation.isSMSType();
        isMultiUserChat = conversation.isGroupChat();
        // A group chat takes only its display name; no buddy is looked up, so hasBuddy stays false
        // and the first and last names stay empty.
        if (isMultiUserChat) {
            mucName = nonNull(conversation.getDisplayName());
        } else {
            String key = conversation.getParticipants();
            // An empty participants key skips the buddy lookup and falls through to the display
            // name or, failing that, to whatever address the key yields, turned into an empty
            // string by nonNull when that is null.
            Buddy buddy = TextUtils.isEmpty(key) ? null : Controllers.get().buddy.getBuddyByNewKey(key);
            hasBuddy = buddy != null;
            if (buddy != null) {
                firstName = nonNull(buddy.getFirstName());
                lastName = nonNull(buddy.getLastName());
                avatar = buddy.getImage();
                // statusResId stays 0 when the buddy has no presence or the presence has no
                // status.
                if (buddy.getPresence() != null && buddy.getPresence().getStatus() != null) {
                    statusResId = buddy.getPresence().getStatus().getIconResourceId();
                }
            } else if (!TextUtils.isEmpty(conversation.getDisplayName())) {
                firstName = conversation.getDisplayName();
            } else {
                firstName = nonNull(BuddyKeyUtils.getImAdressFromNewBuddyKey(key));
            }
        }
        if (conversation.getId() != null) {
            InstantMessageData last = Controllers.get().im.getImData().getLastMessageForConversation(conversation.getId());
            if (last != null) {
                lastMessageText = nonNull(last.getMessage());
                lastMessageDate = formatDate(context, last.getTime());
            }
        }
    }

    public ConversationListItemData(@NonNull Context context, @NonNull ChatRoom chatRoom) {
        id = chatRoom.getId();
        type = TYPE_CHAT_ROOM;
        accountId = chatRoom.getAccountId();
        isChatRoom = true;
        isMultiUserChat = true;
        mucName = chatRoom.getName();
        // Any non-zero privacy value marks the room private.
        isPrivate = chatRoom.getPrivateRoom() != 0;
        state = chatRoom.getState();
        creationDate = formatDate(context, chatRoom.getCreationTime());
        // For a chat room the date column shows its last modification time, and lastMessageText
        // stays empty.
        lastMessageDate = formatDate(context, chatRoom.getModTime());
        // The user owns the room when the owners set contains this account as a remote address; a
        // null set or an empty account gives false.
        isUserOwner = containsAccount(chatRoom.getOwners(), accountId);
    }

    /** Name and photo of the contact the conversation's number or address was matched to. */
    public void updateDisplayData(@Nullable String displayName, @Nullable Bitmap photo) {
        // A null or empty name keeps the current names; otherwise the whole name goes into
        // firstName and lastName is cleared so the two do not mix.
        if (!TextUtils.isEmpty(displayName)) {
            firstName = displayName;
            lastName = "";
        }
        if (photo != null) {
            avatar = photo;
        }
    }

    public boolean isContactMatched() {
        return mContactMatched;
    }

    public void setContactMatched(boolean contactMatched) {
        mContactMatched = contactMatched;
    }

    @NonNull
    @Override
    public String getUniqueIdentifier() {
        // The prefix keeps ids apart across sources: a chat room and a conversation that both have
        // id 5 give room:5 and conversation:5.
        return (isChatRoom ? "room:" : "conversation:") + id;
    }

    private static boolean containsAccount(@Nullable ParticipantsSet owners, @Nullable String account) {
        return owners != null && !TextUtils.isEmpty(account) && owners.containsRemoteAddress(account);
    }

    private static String formatDate(Context context, long time) {
        // Zero or negative times, such as an unset time, format as an empty string.
        if (time <= 0) {
            return "";
        }
        // A time from today shows only the clock time; older ones show the date with an
        // abbreviated month and no time.
        int flags = DateUtils.isToday(time) ? DateUtils.FORMAT_SHOW_TIME : DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
        return DateUtils.formatDateTime(context, time, flags);
    }

    private static String nonNull(@Nullable String s) {
        return s != null ? s : "";
    }
}
