package com.lanvino.common.controller.im.refactoring;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.XmppApiChat;
import com.counterpath.sdk.XmppApiMultiUserChat;
import com.counterpath.sdk.handler.XmppChatHandler;
import com.counterpath.sdk.pb.Xmppchat;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.im.SendMessageResult;
import com.lanvino.common.controller.im.refactoring.chatroom.ChatRoomApi;
import com.lanvino.common.controller.im.refactoring.chatroom.ChatRoomApiImpl;
import com.lanvino.common.controller.im.refactoring.db.entities.FileTransferExtensionsKt;
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData;
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData;
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom;
import com.lanvino.common.controller.im.refactoring.xmpp.SyntheticComposingObservable;
import com.lanvino.common.controller.im.refactoring.xmpp.XmppChatInfo;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.im.Participant;
import com.lanvino.common.util.im.ParticipantsSet;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The chat API of the IM controller: it opens IM/SMS/collaboration conversations in the IM data,
 * stores outgoing messages and file transfers (pending until the stack reports them), moves file
 * transfers through their states on the user's answers, keeps the composing state of each
 * conversation (sent to and heard from XMPP partners; a partner's ends with their message or unless
 * renewed in 15 s), and runs the chat rooms (ChatRoomApiImpl), whose group-chat handler it registers
 * on every XMPP account once that account is registered, beside its own 1:1 chat handler: an XMPP
 * message is sent once stored and marked sent or failed from the stack's answer; one received is
 * stored unread in the conversation with its sender.
 */
public class ChatApi implements IChatApi, IAccountsCtrlObserver, XmppChatHandler {
	private static final String TAG = "ChatApi";

	private final Context mContext;
	private final ImData mImData;
	private final Supplier<SipStackManager> mStackManager;
	private final SyncObservableDelegate<IChatApiObserver> mObservers = new SyncObservableDelegate<>();
	private final Set<Long> mComposing = Collections.synchronizedSet(new HashSet<>());
	@Nullable
	private ChatRoomApiImpl mChatRoomApi;
	/** Outgoing XMPP messages by external id, sent once stored (when they have their id). */
	private final Map<String, Consumer<InstantMessageData>> mToSend = new ConcurrentHashMap<>();
	/** Messages sent, by the id the stack returned, until it answers. */
	private final Map<Integer, InstantMessageData> mSent = new ConcurrentHashMap<>();
	/** Conversations handed to the store by initConversation, by type and remote key, until the store gives them an id. */
	private final Map<String, ImConversationData> mStoring = new HashMap<>();
	@Nullable
	private Disposable mStoredMessages;
	/** The conversations whose partner is composing, by chat; a composing state that is not renewed ends after 15 s. */
	private final Map<XmppChatInfo, Long> mComposingChats = new ConcurrentHashMap<>();
	private final SyntheticComposingObservable mComposingTimeout = new SyntheticComposingObservable(this::onComposingTimedOut);

	public ChatApi(@NonNull Context context, @NonNull ImData imData, @NonNull Supplier<SipStackManager> stackManager) {
		mContext = context;
		mImData = imData;
		mStackManager = stackManager;
	}

	/** Builds the chat-room API and follows the accounts (all controllers exist by now). */
	public void start() {
		mChatRoomApi = new ChatRoomApiImpl(this, mImData.getChatRoomRepo(), mContext, Controllers.get().accounts);
		Observables.get().accounts.attachObserver(this);
		mStoredMessages = mImData.getObservableOnListMessagesAdded().subscribe(this::onMessagesStored, e -> Log.e(TAG, "stored messages: " + e));
		for (Account account : Controllers.get().accounts.getAccounts(EAccountType.Xmpp)) {
			onAccountStatusChanged(account, false);
		}
		endInterruptedTransfers();
	}

	/**
	 * Lists the file transfers a former run left unfinished: those that were moving have lost their
	 * session and end as failed (an outgoing one can be retried); offers wait for the user's answer.
	 */
	private void endInterruptedTransfers() {
		for (InstantMessageData message : mImData.getLocalStorage().getUnfinishedFileTransfers()) {
			if (FileTransferExtensionsKt.isInProgress(message)) {
				Log.d(TAG, "interrupted transfer " + message.getId() + ": " + FileTransferExtensionsKt.getStatusDescription(message));
				setTransferState(message, FileTransferExtensionsKt.isOutgoingFT(message)
						? FileTransferExtensionsKt.FT_OUT_FAILED : FileTransferExtensionsKt.FT_IN_FAILED);
			}
		}
	}

	public void destroy() {
		Observables observables = Observables.get();
		if (observables != null) {
			observables.accounts.detachObserver(this);
		}
		if (mStoredMessages != null) {
			mStoredMessages.dispose();
		}
		mComposingTimeout.destroy();
		// The chat rooms of this IM data stop hearing the stack (its room database closes with it).
		SipStackManager stackManager = getStackManager();
		if (mChatRoomApi != null && stackManager != null && Controllers.get() != null) {
			for (Account account : Controllers.get().accounts.getAccounts(EAccountType.Xmpp)) {
				XmppAccount xmppAccount = stackManager.getRegistrationManager().getXmppAccount(account);
				if (xmppAccount != null) {
					XmppApiMultiUserChat.get(xmppAccount).removeHandler(mChatRoomApi.getChatHandler());
					XmppApiChat.get(xmppAccount).removeHandler(this);
				}
			}
		}
	}

	@Nullable
	public SipStackManager getStackManager() {
		return mStackManager.get();
	}

	//region accounts

	@Override
	public void onAccountStatusChanged(Account account, boolean isPushTunnel) {
		if (account == null || account.getType() != EAccountType.Xmpp || !account.isRegistered() || mChatRoomApi == null) {
			return;
		}
		SipStackManager stackManager = getStackManager();
		XmppAccount xmppAccount = stackManager == null ? null : stackManager.getRegistrationManager().getXmppAccount(account);
		if (xmppAccount != null) {
			// addHandler ignores a handler it already holds
			XmppApiMultiUserChat.get(xmppAccount).addHandler(mChatRoomApi.getChatHandler());
			XmppApiChat.get(xmppAccount).addHandler(this);
		}
	}

	@Override
	public void onAccountsChanged(AccountsChangeInfo changes) {
	}

	@Override
	public void onPrimaryAccountChanged(Account account) {
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail voiceMail) {
	}

	@Override
	public void onVpnConnectionFailed(int errorCode, String errorDesc) {
	}

	//endregion

	@Override
	public void attachObserver(IChatApiObserver observer) {
		mObservers.attachObserver(observer);
	}

	@Override
	public void detachObserver(IChatApiObserver observer) {
		mObservers.detachObserver(observer);
	}

	@Override
	public ChatRoomApi getChatRoomApi() {
		return mChatRoomApi;
	}

	@Nullable
	@Override
	public XmppAccount getXmppAccount(Account account) {
		return ImpsUtils.getXmppAccount(account.getStr(EAccountSetting.Nickname));
	}

	@Nullable
	private Account getAccount(@Nullable ImConversationData conversation) {
		if (conversation == null || Controllers.get() == null) {
			return null;
		}
		return Controllers.get().accounts.getAccountForUserAtDomain(
				conversation.getAccountId() == null ? "" : conversation.getAccountId(),
				ImpsUtils.getAccountTypeFromConversationType(conversation.getType()));
	}

	@Override
	public boolean isActive(long conversationId) {
		return isActive(mImData.getConversationById(conversationId));
	}

	private boolean isActive(@Nullable ImConversationData conversation) {
		Account account = getAccount(conversation);
		return account != null && account.isRegistered();
	}

	@Override
	public boolean isParticipantActive(ImConversationData conversation, Participant participant) {
		return isActive(conversation) && participant != null
				&& conversation.getParticipants() != null && new ParticipantsSet(conversation.getParticipants()).getSetOfBuddyKeys().contains(participant.getBuddyKey());
	}

	@Override
	public boolean isGroupChatCapable(String buddyKey) {
		return mChatRoomApi != null && mChatRoomApi.isGroupChatCapable(buddyKey);
	}

	@Override
	public boolean isTyping(ImConversationData conversation) {
		return conversation != null && conversation.getId() != null && mComposing.contains(conversation.getId());
	}

	/** A composing state received for a conversation: kept for isTyping and passed to the observers. */
	public void onComposing(final long conversationId, final boolean isComposing) {
		if (isComposing ? mComposing.add(conversationId) : mComposing.remove(conversationId)) {
			mObservers.notifyObserver(o -> o.onComposing(conversationId, isComposing));
			mImData.fireOnComposingEvent(conversationId, isComposing);
		}
	}

	/** Tells the participants of an active XMPP conversation that the user is, or stopped, composing. */
	@Override
	public void setComposingMessage(long conversationId, boolean isComposing) {
		Log.d(TAG, "setComposingMessage " + conversationId + " " + isComposing);
		ImConversationData conversation = mImData.getConversationById(conversationId);
		XmppAccount xmppAccount = conversation != null && isActive(conversation) ? getStackXmppAccount(conversation) : null;
		if (xmppAccount != null) {
			for (Participant participant : new ParticipantsSet(conversation.getParticipants())) {
				XmppApiChat.get(xmppAccount).setIsComposingMessage(participant.getRemoteAddress(), isComposing);
			}
		}
	}

	/** The partner's composing state, for the 1:1 conversation with them if there is one. */
	@Override
	public void onIsComposingMessage(XmppAccount account, Xmppchat.XmppChatEvents.IsComposingMessageEvent event) {
		ImConversationData conversation = mImData.getConversationByRemoteKeyAndType(
				BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, event.getTo(), event.getFrom()), 1);
		if (conversation != null && conversation.getId() != null) {
			XmppChatInfo chat = new XmppChatInfo(event.getFrom(), account);
			mComposingChats.put(chat, conversation.getId());
			onComposing(conversation.getId(), event.isComposing());
			mComposingTimeout.notifyOfComposingState(chat, event.isComposing());
		}
	}

	private void onComposingTimedOut(XmppChatInfo chat) {
		Long conversationId = mComposingChats.get(chat);
		if (conversationId != null) {
			onComposing(conversationId, false);
		}
	}

	@Override
	public boolean initImConversation(ParticipantsSet participants) {
		return initConversation(participants, participants.size() > 1 ? 11 : 1) != null;
	}

	@Override
	public boolean initSMSConversation(ParticipantsSet participants) {
		String key = participants.getFirstParticipantKey();
		EAccountType type = BuddyKeyUtils.getAccountTypeFromBuddyKey(key);
		return initConversation(participants, type == EAccountType.SmsApi ? 4 : 3) != null;
	}

	/** Finds the conversation with these participants and type, or stores a new one. */
	@Nullable
	private ImConversationData initConversation(ParticipantsSet participants, int type) {
		if (participants == null || participants.isEmpty()) {
			return null;
		}
		String remoteKey = participants.getSerializedParticipantKeys();
		ImConversationData existing = mImData.getConversationByRemoteKeyAndType(remoteKey, type);
		if (existing != null) {
			return existing;
		}
		synchronized (mStoring) {
			// one that the store has not answered yet (no id) is the same conversation
			ImConversationData storing = mStoring.get(type + "|" + remoteKey);
			if (storing != null && storing.getId() == null) {
				return storing;
			}
			ImConversationData conversation = new ImConversationData.ImConversationDataBuilder()
					.setAccountId(BuddyKeyUtils.getAccountFromNewBuddyKey(participants.getFirstParticipantKey()))
					.setType(type)
					.setModTime(System.currentTimeMillis())
					.setParticipants(remoteKey)
					.setRemoteKey(remoteKey)
					.createImConversationData();
			mStoring.put(type + "|" + remoteKey, conversation);
			mImData.addConversation(conversation);
			return conversation;
		}
	}

	@Override
	public long initCollabChat(String roomJid, String roomName, Account account) {
		if (TextUtils.isEmpty(roomJid) || account == null) {
			return -1;
		}
		ImConversationData existing = mImData.getConversationByRemoteKeyAndType(roomJid, 14);
		if (existing != null && existing.getId() != null) {
			return existing.getId();
		}
		mImData.addConversation(new ImConversationData.ImConversationDataBuilder()
				.setAccountId(ImpsUtils.getUserAtDomainForAccount(account))
				.setDisplayName(roomName)
				.setType(14)
				.setModTime(System.currentTimeMillis())
				.setParticipants(roomJid)
				.setRemoteKey(roomJid)
				.createImConversationData());
		// stored asynchronously: the caller learns the id from onConversationAdded
		return -1;
	}

	@Override
	public void addParticipants(ImConversationData conversation, ParticipantsSet participants) {
		if (conversation == null || participants == null || participants.isEmpty()) {
			return;
		}
		ParticipantsSet all = new ParticipantsSet(conversation.getParticipants());
		all.addAll(participants);
		conversation.setParticipants(all.getSerializedParticipantKeys());
		if (conversation.getType() == 1) {
			conversation.setType(11);
		}
		mImData.updateConversation(conversation);
	}

	@Override
	public SendMessageResult sendMessage(long conversationId, String text) {
		return sendMessage(mImData.getConversationById(conversationId), text);
	}

	@Override
	public SendMessageResult sendMessage(ImConversationData conversation, String text) {
		if (conversation == null || conversation.getId() == null) {
			return new SendMessageResult(SendMessageResult.EReason.NoConversation, null);
		}
		if (TextUtils.isEmpty(text)) {
			return new SendMessageResult(SendMessageResult.EReason.EmptyMessage, null);
		}
		if (!isActive(conversation)) {
			return new SendMessageResult(SendMessageResult.EReason.NoActiveAccount, null);
		}
		return send(conversation, text, getStackXmppAccount(conversation));
	}

	/** Stores the message (pending); with an XMPP account, it is sent to the conversation's participants once stored. */
	SendMessageResult send(@NonNull ImConversationData conversation, String text, @Nullable XmppAccount xmppAccount) {
		InstantMessageData message = outgoing(conversation.getId(), 1).setMessage(text).createInstantMessageData();
		sendOnceStored(xmppAccount, conversation.getParticipants(), message);
		mImData.addMessage(message);
		return new SendMessageResult(SendMessageResult.EReason.Sent, message.getId());
	}

	@Override
	public SendMessageResult sendMessage(ParticipantsSet participants, String text, int conversationType, String remoteKey) {
		if (TextUtils.isEmpty(text)) {
			return new SendMessageResult(SendMessageResult.EReason.EmptyMessage, null);
		}
		ImConversationData conversation = initConversation(participants, conversationType);
		if (conversation == null) {
			return new SendMessageResult(SendMessageResult.EReason.NoConversation, null);
		}
		InstantMessageData message = outgoing(-1, 1).setMessage(text).createInstantMessageData();
		if (isActive(conversation)) {
			sendOnceStored(getStackXmppAccount(conversation), conversation.getParticipants(), message);
		}
		// stored once the new conversation has its id
		mImData.addMessage(message, conversation.getRemoteKey());
		return new SendMessageResult(SendMessageResult.EReason.Sent, null);
	}

	@Override
	public void sendMessage(ChatRoom chatRoom, String text) {
		if (mChatRoomApi != null && chatRoom != null && !TextUtils.isEmpty(text)) {
			mChatRoomApi.sendMessage(chatRoom, text);
		}
	}

	/** The stack's XMPP account of an XMPP conversation's account, or null. */
	@Nullable
	private XmppAccount getStackXmppAccount(ImConversationData conversation) {
		Account account = getAccount(conversation);
		SipStackManager stackManager = getStackManager();
		return account == null || account.getType() != EAccountType.Xmpp || stackManager == null
				? null : stackManager.getRegistrationManager().getXmppAccount(account);
	}

	private void sendOnceStored(@Nullable XmppAccount xmppAccount, String participants, InstantMessageData message) {
		if (xmppAccount == null) {
			return;
		}
		mToSend.put(message.getExternalId(), stored -> {
			// the stack's event for a message may come before sendMessage returns its id
			synchronized (mSent) {
				for (Participant participant : new ParticipantsSet(participants)) {
					mSent.put(XmppApiChat.get(xmppAccount).sendMessage(participant.getRemoteAddress(), stored.getMessage()), stored);
				}
			}
		});
	}

	private void onMessagesStored(List<InstantMessageData> messages) {
		for (InstantMessageData message : messages) {
			Consumer<InstantMessageData> send = message.getExternalId() == null ? null : mToSend.remove(message.getExternalId());
			if (send != null) {
				send.accept(message);
			}
		}
	}

	private void setSentStatus(int sdkMessage, int status) {
		InstantMessageData message;
		synchronized (mSent) {
			message = mSent.remove(sdkMessage);
		}
		if (message != null) {
			message.setStatus(status);
			message.setModTime(System.currentTimeMillis());
			mImData.updateMessage(message);
		}
	}

	@Override
	public void onMessageDelivered(XmppAccount account, Xmppchat.XmppChatEvents.MessageDeliveredEvent event) {
		setSentStatus(event.getMessage(), 2);
	}

	@Override
	public void onMessageFailure(XmppAccount account, Xmppchat.XmppChatEvents.MessageFailureEvent event) {
		Log.w(TAG, "message " + event.getMessage() + " failed: " + event.getReason());
		setSentStatus(event.getMessage(), 6);
	}

	/** Stored unread in the 1:1 conversation of the receiving account with the sender, made if there is none. */
	@Override
	public void onNewMessage(XmppAccount account, Xmppchat.XmppChatEvents.NewMessageEvent event) {
		ParticipantsSet sender = new ParticipantsSet(BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, event.getTo(), event.getFrom()));
		ImConversationData conversation = initConversation(sender, 1);
		if (conversation == null) {
			return;
		}
		InstantMessageData message = new InstantMessageData.InstantMessageDataBuilder()
				.setConversationId(conversation.getId() == null ? -1 : conversation.getId())
				.setStatus(10)
				.setMessage(event.getPlain())
				.setExternalId(event.getMessageId())
				.setTime(event.getTimestamp())
				.setModTime(System.currentTimeMillis())
				.createInstantMessageData();
		if (conversation.getId() == null) {
			mImData.addMessage(message, conversation.getRemoteKey());
		} else {
			mImData.addMessage(message);
			// the sender's message ends their composing
			onComposing(conversation.getId(), false);
		}
	}

	private static InstantMessageData.InstantMessageDataBuilder outgoing(long conversationId, int status) {
		long now = System.currentTimeMillis();
		return new InstantMessageData.InstantMessageDataBuilder()
				.setConversationId(conversationId)
				.setStatus(status)
				.setExternalId(UUID.randomUUID().toString())
				.setTime(now)
				.setModTime(now);
	}

	@Override
	public boolean sendFiles(String[] filePaths, long conversationId) {
		return sendTransfers(filePaths, conversationId, FileTransferExtensionsKt.FT_KIND_FILE);
	}

	@Override
	public boolean sendImages(String[] filePaths, long conversationId) {
		return sendTransfers(filePaths, conversationId, FileTransferExtensionsKt.FT_KIND_IMAGE);
	}

	/** Stores one outgoing transfer (state sending) per readable file; false when none could be. */
	private boolean sendTransfers(String[] filePaths, long conversationId, int kind) {
		if (filePaths == null || !isActive(conversationId)) {
			return false;
		}
		boolean any = false;
		for (String path : filePaths) {
			File file = path == null ? null : new File(path);
			if (file == null || !file.canRead()) {
				Log.w(TAG, "sendTransfers: cannot read " + path);
				continue;
			}
			mImData.addMessage(outgoing(conversationId,
					FileTransferExtensionsKt.transferStatus(kind, FileTransferExtensionsKt.FT_OUT_SENDING))
					.setMessage(file.getName()).setFilePath(file.getAbsolutePath()).setFileSize(file.length())
					.createInstantMessageData());
			any = true;
		}
		return any;
	}

	private void setTransferState(@Nullable InstantMessageData message, int state) {
		if (message == null || !FileTransferExtensionsKt.isTransfer(message)) {
			return;
		}
		message.setStatus(FileTransferExtensionsKt.transferStatus(message.getStatus() & FileTransferExtensionsKt.FT_KIND_MASK, state));
		message.setModTime(System.currentTimeMillis());
		mImData.updateMessage(message);
	}

	@Override
	public void acceptMessage(InstantMessageData message) {
		if (message != null && FileTransferExtensionsKt.isWaitingForUserPrompt(message)) {
			setTransferState(message, FileTransferExtensionsKt.FT_IN_RECEIVING);
		}
	}

	@Override
	public void rejectMessage(InstantMessageData message) {
		if (message == null || !FileTransferExtensionsKt.isTransfer(message)) {
			return;
		}
		if (FileTransferExtensionsKt.isOutgoingFT(message)) {
			// an outgoing transfer is cancelled: it stays as failed
			if (FileTransferExtensionsKt.isInProgress(message)) {
				setTransferState(message, FileTransferExtensionsKt.FT_OUT_FAILED);
			}
		} else if (FileTransferExtensionsKt.isWaitingForUserPrompt(message) || FileTransferExtensionsKt.isInProgress(message)) {
			setTransferState(message, FileTransferExtensionsKt.FT_IN_REJECTED);
		}
	}

	@Override
	public void retryTransfer(InstantMessageData message) {
		if (message != null && FileTransferExtensionsKt.isOutgoingFailToSend(message)) {
			setTransferState(message, FileTransferExtensionsKt.FT_OUT_SENDING);
		}
	}

	@Override
	public void incomingFileIsImage(InstantMessageData message) {
		classify(message, FileTransferExtensionsKt.FT_KIND_IMAGE);
	}

	@Override
	public void incomingFileIsNotImage(InstantMessageData message) {
		classify(message, FileTransferExtensionsKt.FT_KIND_FILE);
	}

	private void classify(@Nullable InstantMessageData message, int kind) {
		if (message == null || !FileTransferExtensionsKt.isTransfer(message) || FileTransferExtensionsKt.isOutgoingFT(message)) {
			return;
		}
		message.setStatus(FileTransferExtensionsKt.transferStatus(kind, message.getStatus() & FileTransferExtensionsKt.FT_STATE_MASK));
		mImData.updateMessage(message);
	}
}
