/*
 * Represents one conversation for the UI, backed by a stored IM conversation record, by a chat
 * room, or, before either exists, by a temporary type plus a participant set. setConversation and
 * setChatRoom each clear the other backing. The derived properties (id, type, remoteKey, account,
 * title) check the backings in a fixed order and fall back to the temporary state.
 * createConversation fills in the participants and type, then looks up a stored record for them
 * through the IM data layer. Account and activity queries go through the global Controllers.
 */
package com.lanvino.common.uireusable.datatypes

import android.content.Context
import android.text.TextUtils

import com.lanvino.common.R
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.accounts.Account
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet

import java.util.ArrayList

class ExtendedConversationData(val context: Context) {
    var imConversationData: ImConversationData? = null
        internal set
    internal var chatRoom: ChatRoom? = null
    /**
     * Type used only while no record is attached; written by the type setter and by
     * createConversation.
     */
    private var mTemporaryConversationType: Int = 0
    var roomId: String? = null
    var participantSet: ParticipantsSet = ParticipantsSet()
    internal var mConversationTitle: String = ""

    /**
     * Checks the chat room key first, then the record key, and finally the serialized participant
     * keys, which is the same string createConversation uses for its lookup.
     */
    val remoteKey: String
        get() = if (chatRoom != null) {
            chatRoom!!.chatKey
        } else {
            if (imConversationData != null) {
                imConversationData!!.remoteKey
            } else
                participantSet.getSerializedParticipantKeys()
        }

    /**
     * A chat room always yields false here. Otherwise the result is true if the record says it is
     * a group, or if there is more than one participant, so two participants give true even with
     * no record.
     */
    val isGroupChat: Boolean
        get() {
            if (chatRoom == null) {
                if (imConversationData != null) {
                    if (imConversationData!!.isGroupChat)
                        return true
                }
                if (participantSet.size > 1)
                    return true
            }
            return false
        }

    /**
     * Unlike remoteKey, the record is checked before the chat room; -1 marks "not created", which
     * isCreated relies on.
     */
    val id: Long
        get() = if (imConversationData != null) {
            imConversationData!!.id
        } else {
            if (chatRoom != null) {
                chatRoom!!.id
            } else
                -1
        }

    /**
     * With no record, temporary types 1, 2, 11 and 12 count as IM.
     */
    val isImType: Boolean
        get() {
            return if (imConversationData != null) {
                imConversationData!!.isImType
            } else mTemporaryConversationType == 1 || mTemporaryConversationType == 2 || mTemporaryConversationType == 12 || mTemporaryConversationType == 11
        }

    /**
     * With no record, temporary types 3, 4 and 13 count as SMS.
     */
    val isSmsType: Boolean
        get() {
            return if (imConversationData != null) {
                imConversationData!!.isSMSType
            } else mTemporaryConversationType == 3 || mTemporaryConversationType == 13 || mTemporaryConversationType == 4
        }

    /**
     * If conversation is not created we can't make actions upon it.
     */
    val isCreated: Boolean
        get() = id != (-1L).toLong()

    /**
     * The getter always returns CHAT_ROOM_TYPE while a chat room is set. The setter writes only
     * the temporary type, so its value shows only when neither backing is attached.
     */
    var type: Int
        get() {
            if (chatRoom != null) {
                return CHAT_ROOM_TYPE;
            }
            return if (imConversationData != null) {
                imConversationData!!.type
            } else mTemporaryConversationType
        }
        set(type) {
            mTemporaryConversationType = type
        }

    val firstParticipant: Buddy?
        get() {
            return if (!participantSet.isEmpty()) participantSet.getFirstParticipant() else null
        }

    /**
     * Get account of this chat room or conversation
     *
     * @return Account of the chat, or null if the conversation is not created
     */
    val account: Account?
        get() {
            // Nothing is looked up for a conversation that was not created or after the
            // controllers are destroyed.
            if (Controllers.isDestroyed() || !isCreated) {
                return null
            }

            if (chatRoom != null) {
                // Chat room accounts are always resolved as XMPP, whereas a record's account type
                // is derived from its conversation type.
                return Controllers.get().accounts.getAccountForUserAtDomain(chatRoom!!.accountId, EAccountType.Xmpp)
            }

            return if (imConversationData != null) {
                Controllers.get().accounts.getAccountForUserAtDomain(imConversationData!!.getAccountId(), ImpsUtils.getAccountTypeFromConversationType(imConversationData!!.getType()))
            } else null
        }

    /**
     * Requires an attached record, because both it and its id are dereferenced with !!.
     */
    val isActive: Boolean
        get() = Controllers.get().im.getChatApi().isActive(imConversationData!!.id!!)

    val modTime: Long
        get() = if (isCreated && imConversationData != null) {
            imConversationData!!.modTime
        } else -1

    val isSipType: Boolean
        get() {
            // Because type is CHAT_ROOM_TYPE for chat rooms, a chat room is never SIP.
            return type == 2 || type == 12
        }

    val isXMPPType: Boolean
        get() {
            // Requires isCreated, so a temporary type 1 with no record still gives false.
            return isCreated && (type == 1
                    || type == 11
                    || type == 14)
        }

    /**
     * @return Conversation title if set, otherwise the participants string
     */
    val conversationTitle: String
        get() {
            return if (!TextUtils.isEmpty(mConversationTitle)) {
                mConversationTitle
            } else {
                participantSet.getParticipantsString()
            }
        }

    fun getChatRoom() = chatRoom

    fun setConversation(conversation: ImConversationData?) {
        chatRoom = null
        mConversationTitle = ""
        this.imConversationData = conversation
        // A null record leaves participantSet untouched, so the participants from
        // createConversation survive a failed lookup.
        if (conversation != null) {
            val participants = this.imConversationData!!.participants
            participantSet = ParticipantsSet(participants)
        }
    }

    fun setChatRoom(chatRoom: ChatRoom) {
        this.imConversationData = null
        // A chat room that was left gets the localized prefix, followed by a space and the room
        // name.
        mConversationTitle = if (chatRoom.state == ChatRoomState.LEFT) {
            context.getString(R.string.tLeftChatRoom) + " " + chatRoom.name
        } else {
            chatRoom.name
        }
        // participantSet is not reset here, so it keeps whatever participants were set before.
        this.chatRoom = chatRoom
    }

    val isChatRoom: Boolean
        get() = chatRoom != null

    fun createConversation(buddyKeyList: Iterable<String>, type: Int) {
        // The temporary type must be set before the lookup, because the lookup uses it and
        // setConversation may find no record.
        mTemporaryConversationType = type
        participantSet = ParticipantsSet()
        for (buddyKey in buddyKeyList) {
            participantSet.add(Participant(buddyKey))
        }
        setConversation(Controllers.get().im.getImData()
                .getConversationByRemoteKeyAndType(participantSet.getSerializedParticipantKeys(),
                        mTemporaryConversationType))
    }

    fun createConversation(buddyKey: String, type: Int) {
        val list = ArrayList<String>()
        list.add(buddyKey)
        createConversation(list, type)
    }

    /**
     * Both conditions must hold: the chat API reports the participant as active, and the
     * participant is not offline. The record is passed as-is, even when it is null.
     */
    fun isParticipantActive(participant: Participant): Boolean {
        return Controllers.get().im.getChatApi()
            .isParticipantActive(imConversationData, participant)
            && !participant.isOffline}

    /**
     * A non-empty value overrides the participants string in conversationTitle until the next
     * setConversation or setChatRoom.
     */
    fun setConversationText(conversationTitle: String) {
        mConversationTitle = conversationTitle
    }

    val isPrivateChatRoom: Boolean
        get() = isChatRoom && chatRoom?.privateRoom == 1

    val isLeft: Boolean
        get() {
            return if (isChatRoom) {
                chatRoom?.state == ChatRoomState.LEFT
            }
            else {
                false
            }
        }

    companion object {
        const val CHAT_ROOM_TYPE = -10
    }
}
