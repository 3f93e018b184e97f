package com.lanvino.common.controller.im.refactoring;

import com.counterpath.sdk.XmppAccount;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.SendMessageResult;
import com.lanvino.common.controller.im.refactoring.chatroom.ChatRoomApi;
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData;
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData;
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom;
import com.lanvino.common.util.im.Participant;
import com.lanvino.common.util.im.ParticipantsSet;

/** Sending side of IM/SMS: conversations, messages, composing state, file transfers, chat rooms. */
public interface IChatApi {
	void attachObserver(IChatApiObserver observer);

	void detachObserver(IChatApiObserver observer);

	ChatRoomApi getChatRoomApi();

	/** The stack's XMPP account of this account, or null. */
	XmppAccount getXmppAccount(Account account);

	/** True when the conversation's account is registered (and, for groups, the room is joined). */
	boolean isActive(long conversationId);

	boolean isParticipantActive(ImConversationData conversation, Participant participant);

	boolean isGroupChatCapable(String buddyKey);

	boolean isTyping(ImConversationData conversation);

	void setComposingMessage(long conversationId, boolean isComposing);

	boolean initImConversation(ParticipantsSet participants);

	boolean initSMSConversation(ParticipantsSet participants);

	/** Creates (or finds) the collaboration chat of a conference room; -1 when it cannot. */
	long initCollabChat(String roomJid, String roomName, Account account);

	void addParticipants(ImConversationData conversation, ParticipantsSet participants);

	SendMessageResult sendMessage(long conversationId, String text);

	SendMessageResult sendMessage(ImConversationData conversation, String text);

	SendMessageResult sendMessage(ParticipantsSet participants, String text, int conversationType, String remoteKey);

	void sendMessage(ChatRoom chatRoom, String text);

	boolean sendFiles(String[] filePaths, long conversationId);

	boolean sendImages(String[] filePaths, long conversationId);

	void acceptMessage(InstantMessageData message);

	void rejectMessage(InstantMessageData message);

	void retryTransfer(InstantMessageData message);

	void incomingFileIsImage(InstantMessageData message);

	void incomingFileIsNotImage(InstantMessageData message);
}
