/*
 * Turns push bundles into stored chat messages. It listens on a bundle stream and handles only
 * tunnel or XMPP instant-message events, on an IO thread. parseMessage matches each push to a
 * local SIP or XMPP account and builds a buddy key from the account identity and the sender
 * address. It then finds or creates the conversation for the chosen chat type and adds the message
 * unless it duplicates the last one added. Delivery starts at construction and stops only when
 * destroy disposes the held subscription.
 */
package com.lanvino.common.controller.im.refactoring.push

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.TextUtils
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.accounts.Account
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.refactoring.BuddyKeyUtils
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData
import com.lanvino.common.controller.im.util.ImHelper
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.Log
import com.lanvino.common.util.Utils
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Date
import java.util.UUID
import java.util.regex.Pattern

class PushChatApi(pushDispatcherObservable: Observable<Bundle>) {

    private val TAG = "PushChatApi"
    /**
     * Holds the subscription made in init; disposing it through destroy stops all further bundle
     * handling.
     */
    val disposables = CompositeDisposable()

    init {
        Log.d(TAG, "PushChatApi created")
        // observeOn moves parseMessage and its account and database work onto the IO scheduler
        // instead of the emitting thread.
        pushDispatcherObservable
            .observeOn(Schedulers.io())
            .subscribe(object : Observer<Bundle> {
                override fun onSubscribe(d: Disposable) {
                    Log.d(TAG, "Subscribed")
                    disposables.add(d)
                }

                override fun onNext(bundle: Bundle) {
                    // Any bundle without an "event" of "tunnelMessage" or "xmppIm" is dropped
                    // without a log.
                    if (bundle.containsKey("event") && (bundle.getString("event") == "tunnelMessage" ||
                                bundle.getString("event") == "xmppIm")) {
                        parseMessage(bundle)
                    }
                }

                // Errors are ignored here, and under the Rx contract no bundles arrive after
                // onError or onComplete.
                override fun onError(e: Throwable) {
                }

                override fun onComplete() {
                }

            })
    }

    @SuppressLint("MissingPermission")
    private fun getAccountUUID(account: Account): String {
        // The stored PushAccountUUID wins; only when it is empty is one derived, and the derived
        // value is not written back to the account.
        var acc_uuid = account.getStr(EAccountSetting.PushAccountUUID)
        if (TextUtils.isEmpty(acc_uuid)) {
            val sn = Utils.System.getSystemSerialNumber()
            Log.d(TAG, "Acc " + account.getStr(EAccountSetting.Nickname)+ " creating UUID, sn: $sn")
            val uuid_str =
                sn + account.getStr(EAccountSetting.UserName) + "@" + account.getStr(EAccountSetting.Domain)
            // nameUUIDFromBytes is deterministic, so the same serial number, user name and domain
            // always give the same UUID to compare with the push's accountUUID.
            acc_uuid = UUID.nameUUIDFromBytes(uuid_str.toByteArray()).toString()
        }
        return acc_uuid
    }

    fun parseMessage(bundle: Bundle) {
        Log.d(TAG, bundle.keySet().joinToString(separator = "\n") { key -> "$key = ${bundle.get(key)}" })
        val contentType = bundle.getString("contentType")
        // A missing content type is also rejected, because null equals neither accepted value.
        if ("text/plain" != contentType && "text/html" != contentType) {
            Log.e(TAG, "Invalid content-type: $contentType")
            return
        }

            val uuid = bundle.getString("accountUUID")

            // A bundle without "caller" throws NullPointerException here.
            var remoteAddr = bundle.getString("caller")!!
            // For a caller such as "Ann" <uri>, the display name becomes Ann and the bracketed uri
            // is then passed to unSipAddress.
            val displayName = getDisplayNameFromMessage(remoteAddr)
            val tempFromAddress = ImpsUtils.unSipAddress(getUriFromMessage(remoteAddr))
            // If the cleaned URI comes back empty, for example when the caller has no angle
            // brackets, the raw caller string stays the remote address.
            if (tempFromAddress.isNotEmpty()) {
                remoteAddr = tempFromAddress
            }
            Log.d(TAG, "Remote Address: $remoteAddr")

            val isXmpp = when (bundle.getString("event")) {
                "xmppIm" -> {
                    true
                }
                else -> false
            }

            val accountsList = if (isXmpp){
                Controllers.get().accounts.getAccounts(EAccountType.Xmpp)
            } else {
                Controllers.get().accounts.getAccounts(EAccountType.Sip)
            }

            // first account with IM/SMS enabled and a matching UUID, or an XMPP account using push
            val account = accountsList.firstOrNull { acc ->
                (((acc.getBool(EAccountSetting.IsIMPresence) || acc.getBool(EAccountSetting.IsSMS)) && uuid == getAccountUUID(acc))
                        || acc.type == EAccountType.Xmpp && acc.getBool(EAccountSetting.UsePushNotifications))

            }

            if (account != null) {
                if (account.type == EAccountType.Xmpp && account.getBool(EAccountSetting.UsePushNotifications) || account.getBool(EAccountSetting.IsIMPresence) || account.getBool(EAccountSetting.IsSMS)) {
                    if (!isXmpp) {
                        val servingClusterURL = bundle.getString("servingClusterURL")
                        val accountServingClusterURL = account.getStr(EAccountSetting.ServingClusterUrl)
                        // A SIP push is dropped only when both cluster URLs are present and
                        // differ; if either is empty, the message is accepted.
                        if (!TextUtils.isEmpty(servingClusterURL) && !TextUtils.isEmpty(accountServingClusterURL) && servingClusterURL != accountServingClusterURL) {
                            Log.d(
                                TAG,
                                "Push im from non-serving server url, current serving serverurl = $accountServingClusterURL, msg from $servingClusterURL"
                            )
                            return
                        }
                    }else{
                        Log.d(TAG,"XMPP Push Msg")
                    }
                    val myIdentity = "${account.getStr(EAccountSetting.UserName)}@${
                        account.getStr(EAccountSetting.Domain)
                    }"
                    // The same key serves as lookup key, participants and remote key, so later
                    // pushes from this sender reach the same conversation.
                    val key = BuddyKeyUtils.getNewBuddyKey(
                        account.getType(),
                        myIdentity,
                        remoteAddr
                    )
                    Log.d(TAG, "buddykey = $key")
                    // A bundle without "messageType" is treated as plain "IM".
                    val messageType = bundle.getString("messageType", "IM")
                    // Example: a SIP account with IM presence that gets "MMS" yields chat type 3,
                    // the same account with "IM" yields 2, and every XMPP push yields 1.
                    val isSMS = messageType == "SMS" || messageType == "MMS"
                    // non-XMPP SMS/MMS messages, or accounts without IM presence, use an SMS conversation
                    val chatType: Int = if ((!account.getBool(EAccountSetting.IsIMPresence) || isSMS) && !isXmpp) {
                        3
                    } else if (!isXmpp){
                        2
                    } else {
                        1
                    }

                    val imController = Controllers.get().im
                    // Conversations are keyed by both buddy key and chat type, so an SMS and an IM
                    // thread with one sender stay separate.
                    val incomingConversation = imController.imData.getConversationByRemoteKeyAndType(key, chatType)
                    if (incomingConversation == null) {
                        val conv = ImConversationData.ImConversationDataBuilder()
                                                    .setAccountId(myIdentity)
                                                    .setDisplayName(displayName)
                                                    .setModTime(Date().time)
                                                    .setType(chatType)
                                                    .setParticipants(key)
                                                    .setRemoteKey(key)
                                                    .createImConversationData()
                        Log.d(TAG, "Adding conversation")
                        val im = Controllers.get().im.getImData()
                        im.addConversation(conv!!)
                    }

                    val sessionId = bundle.getString("sessionId")
                    val imController2 = Controllers.get().im
                    // Queried again after the possible insert so the message carries the stored
                    // conversation's id; if it is still missing, the id is -1.
                    val conv = imController2.imData.getConversationByRemoteKeyAndType(key, chatType)
                    // The raw contents are converted by ImHelper according to the content type
                    // before storing and logging.
                    val aimMessage: String = ImHelper.processIncomingMessage(bundle.getString("contents"), contentType)
                    Log.d(TAG, "Got im from $remoteAddr msg : $aimMessage")
                    var now = Date()
                    val message = InstantMessageData.InstantMessageDataBuilder()
                                                .setConversationId(if(conv != null)conv.getId() else -1L)
                                                .setRemoteAddress(remoteAddr)
                                                .setStatus(10)
                                                .setMessage(aimMessage)
                                                .setExternalId(sessionId)
                                                .setTime(now.time)
                                                .setModTime(now.time)
                                                .createInstantMessageData()

                    val im = Controllers.get().im.getImData()
                    //Check for duplicates
                    if (ImHelper.isDuplicate(message, im.lastAddedMessage)) {
                        Log.d(TAG, "Skipping duplicate message ")
                        return
                    }

                    if (conv != null) {
                        Controllers.get().im.getImData().addMessage(message)
                    } else {
                        // Without a conversation id, the buddy key is passed along so the message
                        // can still be tied to the sender.
                        Controllers.get().im.getImData().addMessage(message, key)
                    }
                    return
                } else {
                    Log.e(TAG, "IMPS and SMS not enabled for ${account.getStr(EAccountSetting.Nickname)}")
                }
            } else {

                Log.d(TAG, "No Accounts!")
            }
    }

    private fun getDisplayNameFromMessage(from: String): String {
        // Greedy match from the first double quote to the last one, with no apostrophe allowed
        // between; returns "" when nothing is quoted.
        val nameRegex = "\"([^']*)\""

        val p = Pattern.compile(nameRegex)
        val m2 = p.matcher(from)
        if (m2.find()) {
            return m2.group(1)
        }

        return ""
    }

    fun getUriFromMessage(from:String): String{
        // Greedy, so it spans from the first < to the last > without apostrophes; the loop keeps
        // the last match, and the result is "" when there is none.
        val uriRegex = "<([^']*)>"
        val p = Pattern.compile(uriRegex)
        val m = p.matcher(from)
        var rst=""
        while (m.find()) {
            rst=m.group(1)
        }
        return rst
    }

    /**
     * After this call the object no longer processes pushes, and the disposed container discards
     * any later subscriptions added to it.
     */
    fun destroy() {
        disposables.dispose()
    }
}
