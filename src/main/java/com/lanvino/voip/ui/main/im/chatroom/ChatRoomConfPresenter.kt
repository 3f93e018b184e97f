/*
 * Holds a draft ChatRoom that the creation screen edits, and turns that screen's input into
 * changes on the draft. The constructor seeds the draft's owners and account id from the first
 * XMPP account. It also subscribes to the repository's room-added stream, so that when a room
 * named like the draft appears, GO_TO_CHAT_SCREEN fires with that room's id. handleCreateRoom
 * trims and validates the name, reporting the first failed check as an event, and asks the API to
 * create the room only when all checks pass. The subscription is kept in `disposable` and released
 * in onDestroy.
 */
package com.lanvino.voip.ui.main.im.chatroom

import android.os.Bundle

import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.accounts.Account
import com.lanvino.common.controller.accounts.IAccountsFilter
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.refactoring.BuddyKeyUtils
import com.lanvino.common.controller.im.refactoring.chatroom.ChatRoomApi
import com.lanvino.common.controller.im.refactoring.roomdb.ChatRoomRepo
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.refactoring.roomdb.entities.getInitials
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.im.ParticipantsSet

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

class ChatRoomConfPresenter : AbstractPresenter() {

    /**
     * Events the screen handles in onPresenterEvent; getType returns the constant itself, so the
     * framework dispatches on the enum value.
     */
    enum class Events : IPresenterEventTypeEnum {
        INVALIDATE_MENU,
        GO_TO_CHAT_SCREEN,
        ROOM_NAME_EMPTY,
        ROOM_NAME_TOO_LONG,
        ROOM_NAME_DUPLICATED,
        UPDATE_INITIALS;

        override fun getType(): IPresenterEventTypeEnum {
            return this
        }
    }

    var chatRoomApi: ChatRoomApi
    var chatRoomRepo: ChatRoomRepo
    var chatRoom: ChatRoom
    /**
     * Written only by validateRoom and read straight after it in handleCreateRoom.
     */
    var dataValid = false

    var disposable = CompositeDisposable()

    init {
        chatRoomApi = Controllers.get().im.chatApi.chatRoomApi
        chatRoomRepo = Controllers.get().im.imData.chatRoomRepo
        chatRoom = ChatRoom()

        //set self info key
        val accounts = Controllers.get().accounts.getAccounts(IAccountsFilter.XMPP)
        // With no XMPP account, owners and accountId keep whatever ChatRoom() starts with.
        accounts.firstOrNull()?.let {
            chatRoom.owners = ParticipantsSet(getSelfInfoKey(it))
            // The account id is user@domain with any port stripped from the domain part.
            chatRoom.accountId = ImpsUtils.removePortFromDomain(it.getUserAtDomain())
        }

        val onRoomAddedFlowDisposable = chatRoomRepo.onRoomAddedObservable
            .subscribeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Matching is by name only, so any added room whose name equals the draft's
                // current name triggers navigation.
                val room = it.firstOrNull { room: ChatRoom -> room.name == chatRoom.name }
                if (room != null) {
                    val bundle = Bundle(1)
                    // The screen forwards this bundle unchanged to the conversation screen, which
                    // reads the room id under "CHAT_ROOM".
                    bundle.putLong("CHAT_ROOM", room.id)
                    firePresenterEvent(Events.GO_TO_CHAT_SCREEN, bundle)
                }
            }, IgnoreErrorConsumer)
        disposable.add(onRoomAddedFlowDisposable)
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable.dispose()
    }

    var title = "Create Chat Room"

    fun handleCreateRoom() {
        // For example "  Team " becomes "Team" before validation, so a name of only spaces is
        // reported as empty.
        chatRoom.name = chatRoom.name.trim()
        chatRoom.name = chatRoom.name.trimStart()
        validateRoom()
        if (dataValid) {
            // The creation time is stamped only on attempts that pass validation.
            chatRoom.creationTime = System.currentTimeMillis()
            chatRoomApi.createRoom(chatRoom)
        }
    }

    /**
     * Checks run in order (empty, longer than MAX_ROOM_NAME_SIZE, name already in the repository)
     * and only the first failure fires an event. For example, a 23-character name fires
     * ROOM_NAME_TOO_LONG without querying the repository.
     */
    private fun validateRoom() {
        var valid = true
        if (chatRoom.name.length == 0) {
            valid = false
            firePresenterEvent(Events.ROOM_NAME_EMPTY)
        } else if (chatRoom.name.length > MAX_ROOM_NAME_SIZE) {
            valid = false
            firePresenterEvent(Events.ROOM_NAME_TOO_LONG)
        } else if (chatRoomRepo.roomNameInTheList(chatRoom.name)) {
            valid = false
            firePresenterEvent(Events.ROOM_NAME_DUPLICATED)
        }
        dataValid = valid
    }

    /**
     * Replaces the invited set with the given buddy keys converted by BuddyKeyUtils. An empty list
     * clears the invitations and leaves accountId unchanged. Otherwise accountId is taken from the
     * first invited participant.
     */
    fun invitedMembersUpdated(buddyList: List<String>) {
        chatRoom.invited.clear()
        val set = BuddyKeyUtils.getStringFromBuddyKeys(buddyList.toSet())
        chatRoom.invited = ParticipantsSet(set)
        if (!chatRoom.invited.isEmpty()) {
            chatRoom.accountId =
                BuddyKeyUtils.getAccountFromNewBuddyKey(chatRoom.invited.firstParticipantKey)
        }
    }

    /**
     * The short, context-formatted member list shown in the members field.
     */
    val membersText: String
        get() = chatRoom.invited.getShortParticipantList(context)

    /**
     * The serialized form that the screen saves in its state bundle and parses back with
     * ParticipantsSet(String).
     */
    val invitedMembers: String
        get() = chatRoom.invited.serializedParticipantKeys

    val nameText: String
        get() = chatRoom.name

    val ownersText: String
        get() = chatRoom.owners.participantsString

    /**
     * Active members are keyed by buddyKey, while tentative ones below are keyed by remoteAddress;
     * the screen compares the latter with buddy IM addresses.
     */
    val activeMembers: Set<String>
        get() = chatRoom.members.map { it.buddyKey }.toSet()

    val tentativeMembers: Set<String>
        get() = chatRoom.invited.map { it.remoteAddress }.toSet()

    /**
     * Each name edit pushes recomputed initials to the screen.
     */
    fun updateName(name: String) {
        chatRoom.name = name
        firePresenterEvent(Events.UPDATE_INITIALS, initials)
    }

    /**
     * Falls back to "#" when getInitials yields nothing, as for an empty name.
     */
    val initials: String
        get() {
            var initials = chatRoom.name.getInitials()
            if (initials.length == 0)
                initials = "#"
            return initials
        }

    /**
     * Builds an XMPP buddy key that uses the account's user@domain for both address arguments.
     */
    private fun getSelfInfoKey(account: Account): String {
        return BuddyKeyUtils.getNewBuddyKey(
            EAccountType.Xmpp,
            account.getUserAtDomain(),
            account.getUserAtDomain()
        )
    }

    fun updateDescription(description: String) {
        chatRoom.description = description
    }

    /**
     * The screen passes 1 for private and 0 for public.
     */
    fun setPrivate(type: Int) {
        chatRoom.privateRoom = type
    }

    val type: Int
        get() = chatRoom.privateRoom

    companion object {
        /**
         * The limit is inclusive: 22 characters pass and 23 are rejected.
         */
        const val MAX_ROOM_NAME_SIZE = 22
    }
}
