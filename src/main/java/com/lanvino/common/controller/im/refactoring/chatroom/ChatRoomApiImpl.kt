/*
 * Runs XMPP multi-user chat rooms and keeps them in step with the local room database. An
 * in-memory ChatRoomCache pairs each XMPP chat object with its ChatRoom row. The outgoing methods
 * (createRoom, joinRooms, sendMessage, leaveRoom, destroyRoom) find or create XMPP chats and
 * register them in that cache. The XMPP layer then reports back through the handler object, whose
 * callbacks store rooms, members and messages through ChatRoomRepo, mostly via
 * ThreadExecutors.scheduleLightWork. Repository observables subscribed in init update the cache on
 * database inserts, updates and deletions. Sent messages wait in tempMessages until their send
 * result arrives, and their ids in alreadySavedMessages stop the server's echo from being stored
 * twice.
 */
package com.lanvino.common.controller.im.refactoring.chatroom

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.lanvino.common.controller.accounts.IAccountsCtrlActions
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.refactoring.BuddyKeyUtils
import com.lanvino.common.controller.im.refactoring.ChatApi
import com.lanvino.common.controller.im.refactoring.roomdb.ChatRoomRepo
import com.lanvino.common.controller.im.refactoring.roomdb.LocalRoomInfo
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoomPassword
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.im.refactoring.roomdb.entities.Message
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.util.ThreadExecutors
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiMultiUserChat
import com.counterpath.sdk.XmppMultiUserChat
import com.counterpath.sdk.handler.XmppMultiUserChatHandler
import com.counterpath.sdk.pb.Xmppmultiuserchat
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.text.ParseException

/**
 * Builds the account key as username@domain, with the domain passed through
 * ImpsUtils.removePortFromDomain. This format is used for mServerForAccount keys, for the account
 * id of rooms built in joinRooms and for LocalRoomInfo entries.
 */
fun XmppAccount.getUserAtDomain(): String {
    return settings.username + "@" + ImpsUtils.removePortFromDomain(settings.domain)
}

/**
 * Construction subscribes to ChatRoomRepo's room observables, so the cache follows database
 * changes before any room is created or joined here.
 */
class ChatRoomApiImpl(
    private val chatApi: ChatApi,
    private val chatRoomRepo: ChatRoomRepo,
    private val context: Context,
    private val accountController: IAccountsCtrlActions
) : ChatRoomApi {

    private val TAG = "ChatRoomApi"
    /**
     * Most handler callbacks find their ChatRoom only through this cache, so they do little or
     * nothing for a chat object that was never added here.
     */
    private val cache: ChatRoomCache = ChatRoomCache()
    /**
     * Collects the Rx subscriptions made in init and in joinPrivateChatRoomsFromStorage.
     */
    private val disposables = CompositeDisposable()

    // Used to detect the source of a message (local or from server): outgoing messages are kept here
    // by the id returned from the send call until onSendMessageSuccess / onSendMessageFailure
    private var tempMessages = mutableMapOf<Int, Message>()

    // Ids of sent messages already stored, skipped when the server echoes them back
    private var alreadySavedMessages = ArrayList<String>()
    /**
     * Re-read from chatApi on each access rather than captured at construction, so getXmppAccount
     * sees the current stack manager or null.
     */
    private val stackManager: SipStackManager?
        get() = chatApi.getStackManager()

    /**
     * Last bookmark list received from the server. It is replaced wholesale in
     * onRoomBookmarksReceived and serves as the base list when bookmarkNonBookmarkedRooms appends
     * entries.
     */
    private var bookmarks = ArrayList<Xmppmultiuserchat.RoomBookmark>()

    fun joinBookmarkedRooms() {}

    // Account JID to group chat service mapping
    // Used to check for group chat support for specified account
    private var mServerForAccount = HashMap<String, String>()

    /**
     * Each observable has an empty error handler, so an error is swallowed and ends that
     * subscription.
     */
    init {
        // Added and updated rooms both replace the cached copy with the same chatKey. Rooms not
        // yet cached are not added, because updateChatRoom only replaces existing entries.
        disposables.add(chatRoomRepo.onRoomAddedObservable.mergeWith(chatRoomRepo.onRoomUpdatedObservable)
            .subscribe({ updatedRooms ->
                updatedRooms.forEach { cache.updateChatRoom(it) }
            }, {}))

        // For each newly added room where isUserOwner() is false and a last message already
        // exists, a local marker message is inserted.
        disposables.add(chatRoomRepo.onRoomAddedObservable.subscribe({ rooms ->
            rooms.forEach {
                val date = System.currentTimeMillis()
                // blockingGet waits for the query, so this subscriber holds its thread until the
                // last message is known.
                if (!it.isUserOwner() && chatRoomRepo.getLastMessageForChatRoom(it.id)
                        .blockingGet() != null
                ) {
                    // The text is LOCAL_JOINED| followed by the account id. The same current time
                    // in milliseconds fills both timestamp arguments and, as text, the last
                    // argument.
                    chatRoomRepo.addMessage(
                        Message(
                            0,
                            it.id,
                            20,
                            date,
                            date,
                            "LOCAL_JOINED|" + it.accountId,
                            date.toString()
                        )
                    )
                }
            }
        }, {}))
        // Deleted rooms leave the cache by row id, not by chatKey.
        disposables.add(chatRoomRepo.onRoomDeletedObservable
            .subscribe({ deletedRooms -> deletedRooms.forEach { cache.deleteChatRoom(it) } }, {}))
    }

    /**
     * Joins with an empty room key. onMultiUserChatReady later fills chatKey from the ready event
     * when it is empty or the room is new, and then stores the row. requestConfigurations leads to
     * onMultiUserChatConfigurationRequested, which fills in name, description and visibility from
     * this ChatRoom.
     */
    override fun createRoom(chatRoom: ChatRoom) {
        // If the account cannot be resolved, every later step is skipped through the null chain
        // and nothing is cached.
        val account = getXmppAccount(chatRoom.accountId)
        val mucChat = account?.let { XmppApiMultiUserChat.get(it) }
        val newChat = mucChat?.newChat()
        // Cached before join, so the ready and configuration callbacks can find this ChatRoom by
        // the chat object.
        newChat?.let { cache.add(it, chatRoom) }
        newChat?.join(
            "",
            account?.settings?.username,
            "",
            "message:20",
            ArrayList<Participant>()
        )
        newChat?.requestConfigurations()
        val account1 = newChat?.api?.account
        account1?.let { refreshBookmarks(it) }
    }

    /**
     * Returns true only after onServiceAvailability has recorded a group chat service for the
     * buddy key's account. The account part has its port removed so it matches the getUserAtDomain
     * keys.
     */
    override fun isGroupChatCapable(buddyKey: String): Boolean {
        val accountId =
            ImpsUtils.removePortFromDomain(BuddyKeyUtils.getAccountFromNewBuddyKey(buddyKey))
        val containsKey = mServerForAccount.containsKey(accountId)
        return containsKey
    }

    private fun refreshBookmarks(account: XmppAccount) {
        XmppApiMultiUserChat.get(account)?.roomBookmarks
    }

    /**
     * Resolves the app's XMPP account for a user@domain id, then the XMPP account object from the
     * registration manager. Returns null when either the account or the stack manager is missing.
     */
    private fun getXmppAccount(accId: String?): XmppAccount? {
        val userAtDomain = accountController.getAccountForUserAtDomain(accId, EAccountType.Xmpp)
        return userAtDomain?.let {
            stackManager?.getRegistrationManager()?.getXmppAccount(
                it
            )
        }
    }

    /**
     * Sends through the cached XMPP chat for the room's chatKey. The returned id keys the pending
     * message in tempMessages; -1 means no chat is cached, and the method then stops.
     */
    override fun sendMessage(chatRoom: ChatRoom, message: String) {
        val methodId = cache.getXmppChat(chatRoom.chatKey)?.sendMessage(message, "") ?: -1
        if (methodId == -1) {
            Log.d(TAG, "sendMessage: Chat room not found in cache")
            return
        }
        val date = Date().time
        // The message is only held in memory here. It reaches the database when a send result
        // callback removes it, with status 2 on success or 6 on failure.
        tempMessages.put(
            methodId, Message(
                0,
                chatRoom.id,
                1,
                date,
                date,
                message,
                "",
                0,
                0,
                false,
                false,
                0,
                0,
                chatRoom.chatKey,
                "",
                0,
                0
            )
        )
    }

    /**
     * Joins each room JID through ThreadExecutors.scheduleLightWork. Each JID gets a fresh
     * ChatRoom for the given account so callbacks can route to it. The row is written to the
     * database later, in onMultiUserChatReady.
     */
    override fun joinRooms(roomsJid: List<String>, account: XmppAccount) {
        ThreadExecutors.scheduleLightWork(Runnable {
            val mucChat = account.let { XmppApiMultiUserChat.get(it) }

            // No cache check is made here, unlike joinPrivateChatRoomsFromStorage and
            // onRoomListRetrieved, so every JID in the list gets a new XMPP chat and cache entry.
            roomsJid.forEach { roomJid ->
                val chatRoom = ChatRoom(
                    0,
                    -10,
                    roomJid,
                    "",
                    "",
                    "",
                    ParticipantsSet(),
                    ParticipantsSet(),
                    ParticipantsSet(),
                    ChatRoomPassword(""),
                    0,
                    account.getUserAtDomain(),
                    0,
                    0,
                    0,
                    ChatRoomState.ACTIVE
                )
                val newChat = mucChat?.newChat()
                newChat?.let {
                    it.join(
                        chatRoom.chatKey,
                        account.settings.username,
                        "",
                        "message:20",
                        ArrayList<Participant>()
                    )
                    cache.add(it, chatRoom)
                    Log.d(TAG, "Room joining: " + chatRoom.chatKey)
                }
            }
        })
    }

    /**
     * Only rooms with a cached XMPP chat are affected. An unknown JID just produces the log line.
     */
    override fun destroyRoom(jid: String) {
        Log.d(TAG, "destroyRoom: " + jid)
        val chat = cache.getXmppChat(jid)

        chat?.destroy("", "", "")
    }

    /**
     * The cache entry is removed later, when onLocalUserLeft reports the departure and marks the
     * stored room LEFT.
     */
    override fun leaveRoom(jid: String) {
        Log.d(TAG, "destroyRoom: " + jid)
        val chat = cache.getXmppChat(jid)

        chat?.leave("")
    }

    override fun getChatHandler(): XmppMultiUserChatHandler {
        return handler
    }

    /**
     * Receives the multi-user chat events. It shares cache, bookmarks, tempMessages and
     * alreadySavedMessages with the outgoing methods above. Callbacks that hand work to
     * ThreadExecutors.scheduleLightWork have their effects applied after the callback itself
     * returns.
     */
    val handler = object : XmppMultiUserChatHandler {

        override fun onRoomBookmarksReceived(
            chat: XmppMultiUserChat,
            evt: Xmppmultiuserchat.XmppMultiUserChatEvents.RoomBookmarksReceivedEvent?
        ) {
            // A null event skips all bookmark handling. Otherwise the server's list replaces the
            // local one, matching cache entries are flagged, and any cached room still unflagged
            // is bookmarked.
            evt?.let {
                bookmarks.clear()
                bookmarks.addAll(it.bookmarksList)
                // Matching is by room name, not JID, so every cached room with that name gets
                // flagged.
                bookmarks.forEach { roomBookmark ->
                    cache.setBookmarked(roomBookmark.name)
                }
                chat.api?.let { bookmarkNonBookmarkedRooms(it) }
            }
            joinBookmarkedRooms()
        }

        override fun onServiceAvailability(
            chat: XmppMultiUserChat,
            evt: Xmppmultiuserchat.XmppMultiUserChatEvents.ServiceAvailabilityEvent
        ) {
            chat.api.roomBookmarks
            chat.api.roomList
            chat.api.newChat()
            // Keyed by user@domain, which is the form isGroupChatCapable compares against.
            mServerForAccount[chat.api.account.getUserAtDomain()] = evt.service
            // Each availability event joins the stored private rooms that are not joined yet.
            joinPrivateChatRoomsFromStorage()
        }

        // Builds an autojoin bookmark, with jid set to chatKey and name set to the room name, for
        // each cached room that is not flagged. It then writes the previous server list plus these
        // in one call, and makes no call when nothing is new. Example: 2 server bookmarks and 1
        // unflagged cached room give setRoomBookmarks 3 entries. Cache flags are set only in
        // onRoomBookmarksReceived, so these rooms stay unflagged until a received list names them.
        fun bookmarkNonBookmarkedRooms(api: XmppApiMultiUserChat) {
            val newBookmarks = ArrayList<Xmppmultiuserchat.RoomBookmark>()
            val nonBookmarked =
                cache.getAllNonBookmarked().takeIf { it.isNotEmpty() }
            nonBookmarked?.forEach {
                // Built as the nano protobuf message and wrapped in the RoomBookmark type that
                // setRoomBookmarks takes.
                val bookmark = com.counterpath.sdk.pb.nano.Xmppmultiuserchat.RoomBookmark()
                bookmark.autojoin = true
                bookmark.jid = it.chatRoom.chatKey
                bookmark.name = it.chatRoom.name
                newBookmarks.add(Xmppmultiuserchat.RoomBookmark(bookmark))
            }
            if (newBookmarks.isNotEmpty()) {
                api.setRoomBookmarks(bookmarks + newBookmarks)
                api.roomBookmarks
            }
        }

        // Answers the server's configuration form by editing field values in place and sending the
        // same form back. The room is made persistent, and its name and description come from the
        // cached ChatRoom (empty strings when it is not cached). Fields that are absent or have no
        // values are left unchanged, and only the first value of a field is ever written.
        override fun onMultiUserChatConfigurationRequested(
            chat: XmppMultiUserChat,
            evt: Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatConfigurationRequestedEvent
        ) {

            val chatRoom = cache.getChatRoom(chat)
            Log.d(TAG, "onMultiUserChatConfigurationRequested: " + evt.configurations.instructions)

            // Each field is logged with its values joined by ||.
            val xmppDataForm = evt.xmppDataForm.fields
            xmppDataForm.forEach {
                val values = it.values.joinToString("||")
                Log.d(
                    TAG,
                    "label: " + it.label + " ;name: " + it.name + "; required: " + it.required + "; type: " + it.type + "; values:" + values
                )
            }

            val persistentPublic = xmppDataForm.find { it.name == "muc#roomconfig_persistentroom" }
            persistentPublic?.takeIf { it.values.isNotEmpty() }?.let {
                if (it.values[0] != "1") {
                    it.values[0] = "1"
                }
            }

            val roomName = xmppDataForm.find { it.name == "muc#roomconfig_roomname" }
            roomName?.takeIf { it.values.isNotEmpty() }?.let {
                it.values[0] = chatRoom?.name ?: ""
            }

            val roomDesc = xmppDataForm.find { it.name == "muc#roomconfig_roomdesc" }
            roomDesc?.takeIf { it.values.isNotEmpty() }?.let {
                it.values[0] = chatRoom?.description ?: ""
            }

            val publicRoom = xmppDataForm.find { it.name == "muc#roomconfig_publicroom" }
            publicRoom?.takeIf { it.values.isNotEmpty() }?.let {
                // Example: privateRoom 0 sets the publicroom value to "1", and privateRoom 1 sets
                // it to "0".
                it.values[0] = if ((chatRoom?.privateRoom ?: throw NullPointerException()) == 0) {
                    "1"
                } else {
                    "0"
                }
            }

            // The form sent is the object from the event, so the in-place edits above are what
            // goes back to the server.
            chat.setConfigurations(evt.xmppDataForm)

        }

        // Takes only the chatKey from the cache and re-reads the row from the repository, so the
        // update starts from the database copy. Name, description and privacy are overwritten, and
        // the creation time is overwritten only when it parses. After the update the member list
        // is requested, which is handled by onMultiUserChatListRequested.
        override fun onMultiUserChatRoomStateChanged(
            chat: XmppMultiUserChat,
            msg: Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatRoomStateChangedEvent
        ) {
            ThreadExecutors.scheduleLightWork(Runnable {
                val roomState = msg.state
                var chatRoom = cache.getChatRoom(chat)
                chatRoom = chatRoom?.let { chatRoomRepo.getRoomByRoomKey(it.chatKey) }
                chatRoom?.name = roomState.name
                // A server string that does not match the pattern is logged and the stored time kept.
                try {
                    chatRoom?.creationTime = formatTZStringDate(roomState.creation).time
                } catch (e: ParseException) {
                    Log.e(TAG, "Cannot parse room creation time: " + roomState.creation)
                }
                chatRoom?.description = roomState.description
                // Example: isPublic true stores 0 and false stores 1, the same encoding the
                // configuration callback reads back.
                chatRoom?.privateRoom = if (roomState.isPublic) 0 else 1

                chatRoom?.let {
                    chatRoomRepo.updateChatRoom(it)
                    // request the member list
                    chat.requestList(3)
                }

            })
        }

        // Records a LocalRoomInfo (name, account, JID without domain) for every listed room. It
        // joins only listed rooms whose key is stored in the database but has no cached chat. All
        // room infos are saved after the loop, whether the room was joined or not.
        override fun onRoomListRetrieved(
            account: XmppAccount,
            msg: Xmppmultiuserchat.XmppMultiUserChatEvents.RoomListRetrievedEvent
        ) {
            ThreadExecutors.scheduleLightWork(Runnable {
                val log = StringBuilder("\n")
                log.append("RoomListRetrieved:\n ")
                val roomInfos = ArrayList<LocalRoomInfo>()
                // blockingGet loads every stored room before filtering, on the executor thread.
                val roomsInDb = chatRoomRepo.allChatRooms.blockingGet()
                val roomKeysInDb = roomsInDb.map { it.chatKey }
                Log.d(TAG, "ROOM_KEYS_IN_DB " + roomKeysInDb.joinToString())
                val mucChat = XmppApiMultiUserChat.get(account)

                // join the listed rooms that are stored locally but not joined yet
                msg.roomsList.map { roomListItem ->
                    log.append(" Room  name")
                    log.append(roomListItem.name)
                    log.append(" JID: ")
                    log.append(roomListItem.jid)
                    log.append("\n")
                    roomInfos.add(
                        LocalRoomInfo(
                            roomListItem.name,
                            account.getUserAtDomain(),
                            ImpsUtils.removeDomainFromAddress(roomListItem.jid)
                        )
                    )
                    // The first map is used only for its effects on log and roomInfos, and passes
                    // each item through unchanged.
                    roomListItem
                }.filter {
                    // A listed room matches only when its JID with the domain removed equals a
                    // stored chatKey exactly.
                    val jid = ImpsUtils.removeDomainFromAddress(it.jid)
                    roomKeysInDb.contains(jid) && cache.getXmppChat(jid) == null
                }.map { room ->
                    val jid = ImpsUtils.removeDomainFromAddress(room.jid)
                    Log.d(TAG, "Room jid without Address: " + jid)
                    roomsInDb.find { it.chatKey == jid }
                }.forEach { chatRoom ->
                    chatRoom?.let {
                        val newChat = mucChat.newChat()
                        newChat?.let { xmppChat ->
                            xmppChat.join(
                                chatRoom.chatKey,
                                account.settings.username,
                                "",
                                "message:20",
                                ArrayList<Participant>()
                            )
                            cache.add(xmppChat, chatRoom)
                            Log.d(TAG, "Room joining: " + chatRoom.chatKey)
                        }
                    }
                }
                Log.d(TAG, log.toString())
                chatRoomRepo.addRoomInfos(roomInfos)
            })
        }

        // When the cached room has no key yet, or the server reports a new room, the key is taken
        // from the event, pending invitees who are not members are invited, and the invite list is
        // cleared. The room is then stored with addChatRoom either way. The member list is
        // requested even when the chat is not cached.
        override fun onMultiUserChatReady(
            chat: XmppMultiUserChat,
            msg: Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatReadyEvent
        ) {
            chat.api?.roomBookmarks
            chat.api?.roomList
            Log.d(TAG, "onMultiUserChatReady: isNewRoom: " + msg.isNewRoom + " ; room: " + msg.room)
            ThreadExecutors.scheduleLightWork(Runnable {
                val chatRoom = cache.getChatRoom(chat)
                chatRoom?.let {
                    if (it.chatKey.isEmpty() || msg.isNewRoom) {
                        // A null room in the event leaves chatKey empty.
                        it.chatKey = msg.room ?: ""
                        it.invited.forEach { participant ->
                            if (!it.members.containsRemoteAddress(participant.remoteAddress)) {
                                chat.invite(participant.remoteAddress, "")
                            }
                        }
                        // Clearing after inviting stops a later ready event from inviting the same
                        // people again.
                        it.invited = ParticipantsSet()
                    }
                    chatRoomRepo.addChatRoom(it)
                    chat.roomInfo
                }
                chat.requestList(3)
            })
        }

        // Matches the result to the pending message by the id sendMessage stored (evt.message),
        // then stamps the server message id and status 2. It also records that id so
        // onMultiUserChatNewMessage skips the server's echo. An id with no pending message is
        // ignored.
        override fun onSendMessageSuccess(
            chat: XmppMultiUserChat?,
            evt: Xmppmultiuserchat.XmppMultiUserChatEvents.SendMessageSuccessEvent
        ) {
            Log.d(TAG, "onSendMessageSuccess " + evt.messageId)
            val temp = tempMessages.remove(evt.message)
            temp?.let {
                it.externalId = evt.messageId
                it.status = 2
                synchronized(alreadySavedMessages) { alreadySavedMessages.add(evt.messageId) }
                chatRoomRepo.addMessage(it)
            }
        }

        override fun onSendMessageFailure(
            chat: XmppMultiUserChat?,
            evt: Xmppmultiuserchat.XmppMultiUserChatEvents.SendMessageFailureEvent
        ) {
            // The pending message is stored with status 6 and the current time in milliseconds as
            // its external id. Nothing is added to alreadySavedMessages.
            val temp = tempMessages.remove(evt.message)
            temp?.let {
                it.externalId = Date().time.toString()
                it.status = 6
                chatRoomRepo.addMessage(it)
            }
        }

        // Stores an incoming room message against the database row for the cached room's chatKey.
        // A sender equal to the account username, bare or with @domain, counts as the user's own:
        // such messages get 2 as the third argument, and all others get 10. Timestamps are
        // multiplied by 1000, matching the millisecond values used elsewhere.
        override fun onMultiUserChatNewMessage(
            chat: XmppMultiUserChat,
            msg: Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatNewMessageEvent
        ) {
            ThreadExecutors.scheduleLightWork(Runnable {
                val chatRoom = cache.getChatRoom(chat)
                chatRoom?.let {
                    val account = chat.api.account
                    val jid = account.settings.username
                    val domain = chat.api.account.settings.domain
                    var sender = msg.nickname
                    // Example: nickname nick with domain host becomes nick@host.
                    if (!sender.contains("@")) {
                        sender = "$sender@$domain"
                    }
                    if (TextUtils.equals(sender, jid) || TextUtils.equals(sender, "$jid@$domain")) {
                        // remove returns true only for an id recorded by onSendMessageSuccess.
                        // That id is removed here, so each echo is skipped once and a later repeat
                        // would be stored.
                        if (synchronized(alreadySavedMessages) { alreadySavedMessages.remove(msg.messageId) }) {
                            return@Runnable
                        }
                        chatRoomRepo.getRoomByRoomKey(chatRoom.chatKey)?.let { room ->
                            chatRoomRepo.addMessage(
                                Message(
                                    0,
                                    room.id,
                                    2,
                                    msg.timestamp * 1000,
                                    msg.timestamp * 1000,
                                    msg.plain,
                                    msg.messageId,
                                    0,
                                    0,
                                    false,
                                    false,
                                    0,
                                    0,
                                    sender,
                                    "",
                                    0,
                                    0
                                )
                            )
                        }
                    } else {
                        chatRoomRepo.getRoomByRoomKey(chatRoom.chatKey)?.let { room ->
                            chatRoomRepo.addMessage(
                                Message(
                                    0,
                                    room.id,
                                    10,
                                    msg.timestamp * 1000,
                                    msg.timestamp * 1000,
                                    msg.plain,
                                    msg.messageId,
                                    0,
                                    0,
                                    false,
                                    false,
                                    0,
                                    0,
                                    sender,
                                    "",
                                    0,
                                    0
                                )
                            )
                        }
                    }

                }
            })
        }

        override fun onMultiUserChatError(
            chat: XmppMultiUserChat?,
            msg: Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatErrorEvent?
        ) {
            Log.e(TAG, msg?.error)
        }

        override fun onMultiUserChatInvitationDeclined(
            chat: XmppMultiUserChat?,
            msg: Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatInvitationDeclinedEvent?
        ) {

        }

        // Accepts every invitation without asking. It stores a new ACTIVE room for the invited
        // room JID and the account (port stripped), caches it against the inviting chat object,
        // and accepts under the account username. The invitation time is seconds times 1000 plus
        // the millisecond part, so timeStamp 10 and millisecond 250 give 10250.
        override fun onMultiUserChatInvitationReceived(
            chat: XmppMultiUserChat,
            msg: Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatInvitationReceivedEvent
        ) {
            ThreadExecutors.scheduleLightWork(Runnable {

                Log.d(TAG, "onMultiUserChatInvitationReceived: " + msg.room)
                val account = chat.api.account
                val jid = msg.jid
                val roomJid = msg.room
                val accountKey = ImpsUtils.removePortFromDomain(account.getUserAtDomain())
                val chatRoom = ChatRoom(
                    0,
                    -10,
                    roomJid,
                    jid,
                    "",
                    "",
                    ParticipantsSet(),
                    ParticipantsSet(),
                    ParticipantsSet(),
                    ChatRoomPassword(""),
                    0,
                    accountKey,
                    0,
                    0,
                    msg.timeStamp * 1000L + msg.millisecond, ChatRoomState.ACTIVE
                )
                chatRoomRepo.addChatRoom(chatRoom)
                cache.add(chat, chatRoom)
                chat.accept(account.settings.username, "message:300", ArrayList<Participant>())
                chat.roomInfo
            })
        }

        override fun onParticipantUpdated(
            chat: XmppMultiUserChat?,
            msg: Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantUpdatedEvent
        ) {
            Log.d(TAG, "onParticipantUpdated " + msg.nickname + " state: " + msg.state)
        }

        // Only the log is deferred to the executor. The member list request is made directly, so
        // the members stored by onMultiUserChatListRequested are refreshed.
        override fun onParticipantAdded(
            chat: XmppMultiUserChat,
            msg: Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantAddedEvent
        ) {
            ThreadExecutors.scheduleLightWork(Runnable {
                Log.d(TAG, "onParticipantAdded " + msg.nickname + " state: " + msg.state)
            })
            chat.requestList(3)
        }

        // Only list type 3 (the member list, ChatRoomCache.MEMBERS_LIST_TYPE) is handled. The
        // stored room's members are replaced by the received list, each turned into an XMPP buddy
        // key under the room's account. The room is then saved and the members copied into the
        // cached room so both copies agree. Other list types are ignored.
        override fun onMultiUserChatListRequested(
            chat: XmppMultiUserChat,
            args: Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatListRequestedEvent
        ) {
            ThreadExecutors.scheduleLightWork(Runnable {
                val listMembers = args.configurationsListItemsList
                when (args.xmppMultiUserChatListType) {
                    // member list
                    3 -> {
                        val cachedRoom = cache.getChatRoom(chat)
                        val chatRoom = cachedRoom?.let { chatRoomRepo.getChatRoom(it.id) }
                        if (cachedRoom != null && chatRoom != null) {
                            val roomName = cachedRoom.name
                            Log.d(TAG, "Room : " + roomName + " list of members:")
                            // Clearing first means an empty list from the server leaves the room
                            // with no members.
                            chatRoom.members.clear()
                            listMembers.forEach {
                                chatRoom.members.add(
                                    Participant(
                                        BuddyKeyUtils.getNewBuddyKey(
                                            Participant.EParticipantType.XMPP,
                                            chatRoom.accountId,
                                            it.jid
                                        )
                                    )
                                )
                                Log.d(
                                    TAG,
                                    "jid: " + it.jid + "; nick: " + it.nick + "; reason: " + it.reason + "; aff " + it.affiliation + "; role " + it.role + " "
                                )
                            }
                            chatRoomRepo.updateChatRoom(chatRoom)
                            cachedRoom.members.clear()
                            cachedRoom.members.addAll(chatRoom.members)
                        }
                    }
                }
            })
        }

        override fun onMultiUserChatSubjectChanged(
            chat: XmppMultiUserChat?,
            msg: Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatSubjectChangedEvent?
        ) {
            Log.d(TAG, "onMultiUserChatSubjectChanged")
        }


        override fun onLocalUserLeft(
            chat: XmppMultiUserChat,
            msg: Xmppmultiuserchat.XmppMultiUserChatEvents.LocalUserLeftEvent
        ) {
            Log.d(TAG, "OnLocalUserLeft")
            ThreadExecutors.scheduleLightWork(Runnable {
                // The row is marked LEFT only if it is still in the database, but the chat leaves
                // the cache either way. Later chatKey lookups then find no XMPP chat for this
                // room.
                val chatRoom = cache.getChatRoom(chat)?.let { chatRoomRepo.getChatRoom(it.id) }
                chatRoom?.state = ChatRoomState.LEFT
                chatRoom?.let { chatRoomRepo.updateChatRoom(it) }
                cache.remove(chat)
            })

        }

        override fun onParticipantRemoved(
            chat: XmppMultiUserChat?,
            msg: Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantRemovedEvent?
        ) {
            Log.d(TAG, "onParticipantRemoved")
        }

        override fun onParticipantSelfUpdated(
            chat: XmppMultiUserChat?,
            msg: Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantSelfUpdatedEvent?
        ) {

        }

        override fun onParticipantChatStateReceived(
            chat: XmppMultiUserChat?,
            msg: Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantChatStateEvent?
        ) {

        }
    }

    /**
     * Join all private rooms from Db
     */
    private fun joinPrivateChatRoomsFromStorage() {
        Log.d(TAG, "Join private Chat Rooms")
        // Rooms whose account cannot be resolved, or that the cache holds already, are skipped.
        // Errors are logged and end this subscription.
        disposables.add(chatRoomRepo.allPrivateChatRooms
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe({ chatRoomsList ->
                chatRoomsList.filter { cache.getXmppChat(it.chatKey) == null }.forEach { chatRoom ->
                    val account = getXmppAccount(chatRoom.accountId)
                    // Each room is joined through its own account's multi-user chat instance,
                    // under that account's username.
                    val mucChat = account?.let { XmppApiMultiUserChat.get(it) }
                    val newChat = mucChat?.newChat()
                    newChat?.join(
                        chatRoom.chatKey,
                        account?.settings?.username,
                        "",
                        "message:20",
                        ArrayList<Participant>()
                    )
                    // Because the filter above checks the cache, a later emission of
                    // allPrivateChatRooms or another availability event skips rooms cached here.
                    newChat?.let { cache.add(it, chatRoom) }
                }

            }, {
                Log.e(TAG, "Join private Chat Rooms ERROR!!! " + it.localizedMessage)
            })
        )
    }

    /**
     * The 'Z' is matched as literal text and no zone is parsed, so the time is read in UTC.
     */
    private fun formatTZStringDate(stringDate: String): Date {
        // The UTC calendar makes the parsed fields be read as UTC rather than in the device's
        // zone.
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // A string with fractional seconds or a numeric offset in place of the literal Z does not
        // match and throws ParseException.
        val inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        inputFormat.calendar = calendar
        return inputFormat.parse(stringDate)
    }


}
