/*
 * Presents a conversation for Genband accounts. It resolves the first participant to a Genband
 * friend, first by key and then from the directory list at the index given to setDirectoryIndex.
 * That friend supplies the presence icon, the presence note and the number for SIP calls. SMS
 * conversations show a fixed SMS icon and an empty note. A failed call is reported as an
 * ON_IM_ERROR event.
 */
package com.lanvino.voip.ui.main.im

import android.graphics.drawable.Drawable
import android.text.TextUtils

import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.contacts.genband.GenbandFriendDataObject
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.util.Log
import com.lanvino.common.util.genband.FriendUtils
import com.lanvino.voip.R

class GenbandConvPresenter : ConvPresenter() {
    val TAG = "GenbandConvPresenter"
    /**
     * Used only when the key lookup finds no friend; it stays 0 until setDirectoryIndex is called.
     */
    private var directory_list_index: Int = 0

    override val presenceIcon: Drawable
        get() {
            if (conversationData.isSmsType) {
                return resources.getDrawable(R.drawable.im_sms_icon)
            }
            val fd = conversationFriend
            val presence = fd?.presence
            val status = presence?.status
            // The status icon is used only when friend, presence and status all exist; otherwise
            // the base class icon is shown.
            val icon = if (fd != null && presence != null && status != null) status.getIcon(getContext()) else null
            return if (icon != null) icon else super.presenceIcon
        }

    override val presenceNote: String
        get() {
            // The note is returned only for non-SMS conversations whose friend has presence; every
            // other case logs and returns an empty string.
            if (!conversationData.isSmsType && conversationFriend != null && conversationFriend!!.presence != null) {
                return conversationFriend!!.presence.getPresenceNote(getContext())
            } else {
                Log.i(TAG, "Presence status is  null")
            }
            return ""
        }


    override fun canCall(): Boolean {

        val currentAccounts = mControllers.accounts.getActiveAccounts(EAccountType.Sip)

        // A created SIP or SMS conversation with one active SIP account can call; a null or empty
        // account list blocks calling.
        return conversationData.isCreated && currentAccounts != null && !currentAccounts.isEmpty()
                && (conversationData.isSipType || conversationData.isSmsType)
    }

    override fun callSipNumber() {
        if (conversationFriend != null) {
            var phoneNumber = conversationFriend?.primaryContact
            val accountID = conversationFriend?.accountId
            // Without both a primary contact and an account id, nothing is dialed and no event
            // fires.
            if (phoneNumber != null && accountID != null) {
                var participantName = conversationFriend!!.name
                BIAnalytics.get().reportUIClick("dial-from-IM")

                // call returns false on failure, and the phone controller's last error goes out
                // with the event.
                if (!mControllers.phone.call(phoneNumber, accountID, participantName, CallData.ECallType.Generic)) {
                    val lastError = mControllers.phone.lastError
                    firePresenterEvent(Events.ON_IM_ERROR, lastError)
                }
            }
        }
    }

    /**
     * @return The GenbandFriendDataObject for the Conversation participant. Or NULL if not found.
     */
    private val conversationFriend: GenbandFriendDataObject?
        get() {
            val firstParticipantKey = conversationData.participantSet.firstParticipantKey
            // An empty first key returns null at once, without trying the directory.
            if (TextUtils.isEmpty(firstParticipantKey)) {
                return null
            }
            var ret = FriendUtils.getFriendByNewKey(firstParticipantKey)
            if (ret != null) {
                return ret
            }

            try {
                // Fallback to the directory item at the stored index; an index out of range logs
                // and yields null.
                ret = mControllers.genbandContact.directoryDataProvider.getItemAt(directory_list_index) as GenbandFriendDataObject?
            } catch (e: IndexOutOfBoundsException) {
                android.util.Log.i(TAG, "getConversationFriend: faild to get friend")
                e.printStackTrace()
                return null
            }

            if (ret != null) {
                return ret
            }
            return ret
        }

    internal fun setDirectoryIndex(index: Int) {
        directory_list_index = index
    }

    // Event

    override fun onRemoteEndPresenceChanged(accId: String?, remoteAddr: String?, presenceStatus: EPresenceStatus?, presenceMsg: String?) {
        // The arguments are not read; a created conversation only refreshes its action bar.
        if (conversationData.isCreated) {
            firePresenterEvent(Events.UPDATE_ACTION_BAR)
        }
    }

}
