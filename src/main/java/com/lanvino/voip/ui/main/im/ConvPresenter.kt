/*
 * Drives one chat screen. It works out from a launch Bundle which conversation to show and keeps
 * it in conversationData. It turns data-layer, chat-API, presence, account, network and settings
 * callbacks into Events for the view. initConversation picks a prepare method by bundle key, then
 * binds dataProvider to the conversation id and publishes it. When no conversation exists yet,
 * onConversationAdded later adopts the one that matches its keys and sends any stashed files.
 * Observers are attached in onCreate and dropped in onDestroy, except the chat API observer, which
 * lives only between onSubscribe and onUnsubscribe; cleanAndGoUp is the shared exit that clears
 * state and fires GO_UP.
 */
package com.lanvino.voip.ui.main.im

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.speech.RecognizerIntent
import android.support.annotation.MainThread
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils

import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.Observables
import com.lanvino.common.controller.accounts.Account
import com.lanvino.common.controller.accounts.AccountsChangeInfo
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver
import com.lanvino.common.controller.accounts.IAccountsFilter
import com.lanvino.common.controller.accounts.VoiceMail
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager
import com.lanvino.common.controller.contacts.buddy.VCard
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.refactoring.BuddyKeyUtils
import com.lanvino.common.controller.im.refactoring.IChatApi
import com.lanvino.common.controller.im.refactoring.IChatApiObserver
import com.lanvino.common.controller.im.refactoring.IImData
import com.lanvino.common.controller.im.refactoring.ImDataObserverAdapter
import com.lanvino.common.controller.im.refactoring.adapter.IDataProviderEvents
import com.lanvino.common.controller.im.refactoring.dataprovider.RxInstantMessageDataProvider
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData
import com.lanvino.common.controller.im.refactoring.db.entities.isTransferValidForForwarding
import com.lanvino.common.controller.presence.IPresenceCtrlObserver
import com.lanvino.common.controller.presence.OwnPresence
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.remotesync.RemoteSyncUtil
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue
import com.lanvino.common.mdm.MdmUtils
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.RoundedBackgroundSpan
import com.lanvino.common.uireusable.datatypes.ExtendedConversationData
import com.lanvino.common.util.BriaError
import com.lanvino.common.util.EmoticonUtils
import com.lanvino.common.util.GlobalConstants
import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors
import com.lanvino.common.util.Utils
import com.lanvino.common.util.Validator
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.common.util.im.SdkStringCutter
import com.lanvino.voip.R

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.EnumSet

/**
 * The presence, accounts, settings and network registrations in onCreate all pass this instance,
 * so the overrides near the end of the class are those observers' callbacks.
 */
open class ConvPresenter : AbstractPresenter(), IPresenceCtrlObserver, IAccountsCtrlObserver, INetworkObserver, ISettingsObserver, IDataProviderEvents {

    private val TAG = ConvPresenter::class.java.simpleName
    /**
     * Built with this presenter as its IDataProviderEvents listener, so onListLoading and
     * onListLoaded below receive its callbacks. It is bound to a conversation through
     * setImConversationData and emptied by clean.
     */
    val dataProvider = RxInstantMessageDataProvider(context, this)
    /**
     * Holds the open conversation. It may carry participants and a type before any conversation
     * with an id exists, which is why many checks first test isCreated.
     */
    internal val conversationData = ExtendedConversationData(context)
    val mNetworkModule: NetworkModule? = BriaGraph.networkModule
    /**
     * Filled by findContactByNumberAsync for SMS conversations and left null when nothing matches;
     * canSaveContact and participantBundle depend on that null.
     */
    private var contact: Contact? = null
    /**
     * Only these two settings are registered in onCreate, so onSettingsChanged only has to handle
     * ImPresence and Sms.
     */
    private val observedSettings = EnumSet.of(ESetting.ImPresence, ESetting.Sms)
    /**
     * Files that arrived in FILES_TO_SEND before the conversation had an id; onConversationAdded
     * sends them and resets this to empty.
     */
    private var filesToSend = emptyArray<String>()
    /**
     * Keeps the contact lookup subscription so onDestroy can dispose it.
     */
    private var disposables = CompositeDisposable()

    fun getContact(): Contact? {
        return contact
    }

    fun setContact(contact: Contact?) {
        this.contact = contact
    }

    /**
     * SHOW_TOAST is fired with a String by some callers (sendFiles, onMessageDeliveryFailed) and
     * with a string resource Int by others (sendImages, forwardSelectedMessagesTo). The receiver
     * must handle both payload kinds.
     */
    enum class Events : IPresenterEventTypeEnum {
        GO_UP,
        PUBLISH_ACTIVE_CONVERSATION,
        DESELECT_ALL_CONVERSATIONS,
        USER_TYPING,
        CONVERSATION_UPDATED,
        SET_INPUT_TEXT,
        TITLE_UPDATED,
        GO_TO_CONTACT_EDIT_SCREEN,
        GO_TO_ADD_XMPP_BUDDY_SCREEN,
        SHOW_NUMBER_CHOOSER_4CALL,
        ON_IM_ERROR,
        SHOW_TOAST,
        FORWARD_MESSAGES,
        START_CONVERSATION,
        MCU_ROOM_STATE_CHANGED,
        ACCOUNTS_CHANGED,
        UPDATE_ACTION_BAR,
        MESSAGES_FETCHED,
        CANCELED_LOADING,
        ADD_MESSAGE_WORD,
        CLEAR_SELECTION,
        UPDATE_PARTICIPANTS_BAR,
        SEND_TO_CLIPBOARD,
        INVALIDATE_MENU,
        ;

        override fun getType(): IPresenterEventTypeEnum
            = this
    }

    /**
     * Attached from onCreate to onDestroy. Each handler first checks that the event concerns the
     * conversation held in conversationData.
     */
    private val mImDataObserverAdapter: ImDataObserverAdapter = object : ImDataObserverAdapter() {

        override fun onConversationAdded(conversation: ImConversationData) {
            // An added conversation counts as ours in three cases. It may be of type 14 with a
            // remoteKey equal to the roomId set by prepareCollabChat. It may be a group chat whose
            // remoteKey equals our serialized participant keys. Or its participants string may
            // equal those keys, which covers a conversation first addressed by participants in
            // sendMessage.
            if ((conversation.type == 14 && TextUtils.equals(conversationData.roomId, conversation.remoteKey))
                    || (isGroupChat && conversationData.participantSet.serializedParticipantKeys == conversation.remoteKey)
                    || conversationData.participantSet.serializedParticipantKeys == conversation.participants) {
                Log.d(TAG, "Conversation matched")
                conversationData.setConversation(conversation)
                // Binding the provider here lets messages show for a conversation that only came
                // into being after initConversation ran.
                dataProvider.setImConversationData(conversation.id!!, isHardwiredSession, conversationData.isChatRoom)
                if (filesToSend.isNotEmpty()) {
                    // Stashed files are sent only now that an id exists. A copy is passed and the
                    // field is reset so that a later match does not send them twice.
                    sendFiles(filesToSend.clone())
                    filesToSend = emptyArray()
                }
                firePresenterEvent(Events.CONVERSATION_UPDATED)
                publishActiveConversation()
            }
        }

        // Leaves the screen only when the removed conversation is the one shown; a null id never
        // matches.
        override fun onConversationRemoved(conversation: ImConversationData) {
            super.onConversationRemoved(conversation)
            val current = conversationData.id
            if (conversation.id != null && current == conversation.id) {
                cleanAndGoUp()
            }
        }

        // Fires the same USER_TYPING as mChatApiObserver.onComposing, but this source is attached
        // from onCreate rather than from onSubscribe.
        override fun onComposingEvent(conversationId: Long?, isComposing: Boolean) {
            if (conversationData.isCreated) {
                val current = conversationData.id
                if (conversationId != null && conversationId == current) {
                    firePresenterEvent(Events.USER_TYPING, isComposing)
                }
            }
        }

        // Any owner change closes the screen, whichever conversation is shown.
        override fun onOwnerIsChanged() {
            cleanAndGoUp()
        }

        override fun onMessagesFetched() {
            firePresenterEvent(Events.MESSAGES_FETCHED)
        }

        override fun onConversationUpdated(conversationId: Long?) {
            val current = conversationData.id
            if (conversationId != null && current == conversationId) {
                // Re-reads the conversation. A null result means it no longer exists and the
                // screen closes.
                val newConversation = imData.getConversationById(conversationId)
                if (newConversation == null) {
                    cleanAndGoUp()
                } else {
                    // Skip the update event only when nothing but the modification time changed
                    val shouldNotify = !(conversationData.participantSet.serializedParticipantKeys == newConversation.participants
                            && conversationData.remoteKey == newConversation.remoteKey
                            && conversationData.modTime != newConversation.modTime)
                    // Tracing shouldNotify: the same participants and remoteKey with a different
                    // modTime give !(true && true && true) = false, so no event fires. Different
                    // participants give true. If all three fields are unchanged, modTime included,
                    // the last term is false and the event still fires. conversationData is
                    // replaced in every case.
                    conversationData.setConversation(newConversation)
                    if (shouldNotify) {
                        firePresenterEvent(Events.CONVERSATION_UPDATED)
                    }
                }
                // Republished whether or not CONVERSATION_UPDATED fired, so the list selection
                // follows every update of this conversation.
                publishActiveConversation()
            }
        }
    }

    /**
     * Attached only between onSubscribe and onUnsubscribe, so these chat API callbacks are not
     * received while the view is unsubscribed.
     */
    private val mChatApiObserver: IChatApiObserver = object : IChatApiObserver {
        override fun onComposing(conversationId: Long, isComposing: Boolean) {
            if (conversationData.isCreated && conversationId == conversationData.id) {
                firePresenterEvent(Events.USER_TYPING, isComposing)
            }
        }

        // Only group chats react. They are matched by remoteKey rather than by id, and the new
        // active flag goes to the view as MCU_ROOM_STATE_CHANGED.
        override fun onRoomStatusChange(remoteKey: String?, isActive: Boolean) {
            if (conversationData.isCreated && conversationData.isGroupChat
                    && conversationData.remoteKey == remoteKey) {
                Log.d(TAG, "onRoomStatusChange: IS_ACTIVE $isActive")
                firePresenterEvent(Events.MCU_ROOM_STATE_CHANGED, isActive)
            }
        }

        // The toast text is the localized prefix, then the code and the message; code 408 with
        // "Timeout" gives "<prefix>: 408 - Timeout".
        override fun onMessageDeliveryFailed(errorCode: Int, errorMessage: String, conversationId: Long) {
            if (conversationData.id == conversationId) {
                firePresenterEvent(Events.SHOW_TOAST,
                        getString(R.string.tMessageDeliveryFailed) + ": " + errorCode + " - " + errorMessage)
            }
        }
    }


    /**
     * Returns false when no chat room exists for the id, which makes initConversation close the
     * screen.
     */
    private fun prepareChatRoomById(bundle: Bundle): Boolean {
        val chatRoomId = bundle.getLong("CHAT_ROOM")
        val chatRoom = imData.chatRoomRepo.getChatRoom(chatRoomId)
        if (chatRoom != null) {
            conversationData.setChatRoom(chatRoom)
            return true
        }

        return false
    }

    /**
     * A null bundle, or one with none of these six keys, is invalid. INPUT_TEXT or FILES_TO_SEND
     * alone do not make a bundle valid.
     */
    private fun isValidBundle(bundle: Bundle?): Boolean {
        bundle ?: return false
        return (bundle.containsKey("BUDDY_IDS") || bundle.containsKey("CONVERSATION_ID")
                || bundle.containsKey("CHAT_ROOM") || bundle.containsKey("SMS_NUMBERS")
                || bundle.containsKey("CHAT_JID")
                || bundle.containsKey("RAW_SMS_NUMBERS"))
    }

    /**
     * imData events start arriving here, before initConversation runs, so onConversationAdded can
     * catch a conversation created as a result of initialization.
     */
    @SuppressLint("WrongConstant")
    @MainThread
    override fun onCreate() {
        super.onCreate()
        Observables.get().presence.attachObserver(this)
        Observables.get().accounts.attachObserver(this)
        Controllers.get().settings.attachObserver(this, observedSettings)
        mNetworkModule?.attachObserver(this)
        imData.attachObserver(mImDataObserverAdapter)
    }

    @MainThread
    override fun onSubscribe() {
        super.onSubscribe()
        chatApi.attachObserver(mChatApiObserver)
    }

    override fun onUnsubscribe() {
        super.onUnsubscribe()
        chatApi.detachObserver(mChatApiObserver)
    }

    /**
     * Mirrors onCreate, then empties the provider and disposes the pending contact lookup so its
     * callback no longer runs.
     */
    @MainThread
    override fun onDestroy() {
        super.onDestroy()
        Observables.get().presence.detachObserver(this)
        Observables.get().accounts.detachObserver(this)
        Controllers.get().settings.detachObserver(this)
        mNetworkModule?.detachObserver(this)
        imData.detachObserver(mImDataObserverAdapter)
        dataProvider.clean()
        disposables.clear()
    }

    /**
     * Group chats show a fixed label instead of the conversation title.
     */
    val title: String get() {
        return if (conversationData.isGroupChat) {
            getString(R.string.tGroupChat)
        } else {
            conversationData.conversationTitle
        }
    }

    val isPresenceIconVisible: Boolean
        get() = !conversationData.isChatRoom

    /**
     * Branch order matters: a chat room is checked before group chat. A group chat's icon follows
     * whether the chat API reports its id as active. One-to-one chats use the first participant's
     * own presence icon, and an unknown icon is the fallback.
     */
    open val presenceIcon: Drawable get() {
        return if (conversationData.isChatRoom) {
            return resources.getDrawable(R.drawable.icon_group_available)
        } else if (conversationData.isGroupChat) {
            if (chatApi.isActive(conversationData.id)) {
                return resources.getDrawable(R.drawable.icon_group_available)
            } else {
                return resources.getDrawable(R.drawable.icon_group_disabled)
            }
        } else if (conversationData.isSmsType) {
            resources.getDrawable(R.drawable.im_sms_icon)
        } else if (!conversationData.participantSet.isEmpty() && null != conversationData.firstParticipant) {
            val buddy = conversationData.firstParticipant
            buddy!!.getPresenceIcon(context)
        } else {
            resources.getDrawable(R.drawable.ic_presence_unknown)
        }
    }

    /**
     * Returns an empty string when there is no first participant.
     */
    open val presenceNote: String get() {
        return if (conversationData.firstParticipant != null) {
            val buddy = conversationData.firstParticipant
            buddy!!.getPresence().getPresenceNote(context)
        } else {
            ""
        }
    }

    /**
     * Returns whether text was handed to the chat API. Every character at or below a space is
     * trimmed from both ends, so "  hi\n" becomes "hi", and a message of only whitespace returns
     * false.
     */
    fun sendMessage(message: String): Boolean {
        var text = message.trim { it <= ' ' }
        if (!TextUtils.isEmpty(text)) {
            if (mControllers.settings.getBool(ESetting.FeatureInsertUnicodeEmoticons)) {
                text = EmoticonUtils.injectEmoticons(text)
            }
            // Before a conversation exists, the message is addressed by participant set, type and
            // remote key; a conversation that shows up afterwards is adopted in
            // onConversationAdded.
            if (!conversationData.isCreated) {
                chatApi.sendMessage(conversationData.participantSet, text, conversationType, getRemoteKey())
            } else {
                if (isChatRoom) {
                    chatApi.sendMessage(conversationData.chatRoom, text)
                } else {
                    chatApi.sendMessage(conversationData.imConversationData, text)
                }
            }
            return true
        } else {
            return false
        }
    }

    /**
     * True only when the wifi-only registration feature is on and the current connection type is
     * not WIFI.
     */
    fun shouldShowWifiWarningDialog(): Boolean {
        return (mControllers.settings.getBool(ESetting.FeatureWifiOnlyRegistration)
                && BriaGraph.networkModule.getConnectionType() !== INetworkObserver.ENetworkType.WIFI)
    }

    val conversationType: Int
        get() = conversationData.type

    val isSMS: Boolean
        get() = conversationData.isSmsType

    fun getRemoteKey(): String {
        return conversationData.remoteKey
    }

    /**
     * Copying is refused when either the build check or the data-leakage policy check returns
     * true.
     */
    val canCopy: Boolean
        get() = (!(Utils.Build.isGoodDynamicsBuild(context) || MdmUtils.isDataLeakagePolicyEnforced()))

    val isImType: Boolean
        get() = conversationData.isImType

    /**
     * Returns a fresh list, so callers may change it without touching the participant set.
     */
    val phoneList: ArrayList<String>
        get() = ArrayList<String>(conversationData.participantSet.setOfBuddyKeys)

    /**
     * Called after initialization, after conversation updates and after every list load. An empty,
     * idle provider deselects everything; otherwise the bundle names the conversation. Until the
     * conversation is created, PUBLISH_ACTIVE_CONVERSATION carries an empty bundle. SESSION_TYPE
     * is 1 for SMS and 0 otherwise.
     */
    private fun publishActiveConversation() {
        // Checking loading keeps the screen from deselecting while the first page of messages is
        // still being fetched.
        if (dataProvider.isEmpty() && !dataProvider.loading.get()) {
            Log.d(TAG, "Publish1: data is empty")
            val bundle = Bundle()
            bundle.putString("ACTION", "DESELECT_ALL_CONVERSATIONS")
            firePresenterEvent(Events.DESELECT_ALL_CONVERSATIONS, bundle)
        } else {
            val bundle = Bundle()
            Log.d(TAG, "Publish2: have conversation")
            if (conversationData.isCreated) {
                Log.d(TAG, "Publish2: conversation created")
                bundle.putLong("CONVERSATION_ID", conversationData.id)
                bundle.putString("ACTION", "SELECT_ACTIVE_CONVERSATION")
                bundle.putInt("SESSION_TYPE", if (conversationData.isSmsType) 1 else 0)
            }
            Log.d(TAG, "Publish2: bundle is: $bundle")
            firePresenterEvent(Events.PUBLISH_ACTIVE_CONVERSATION, bundle)
        }
    }

    /**
     * Runs the lookup on the io scheduler and handles the result on the Android main thread;
     * errors are only logged. The subscription goes into disposables so onDestroy can cancel it.
     */
    private fun findContactByNumberAsync(number: String) {
        disposables.add(mControllers.contacts.contactsApi.getContact().byNumber(number)
                .withAllData().asMaybe().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ contact ->
                    setContact(contact)
                    // A found contact with a display name replaces the conversation text and fires
                    // TITLE_UPDATED with that name and 100. A contact without a name is stored but
                    // leaves the title alone.
                    contact?.let {
                        it.getDisplayName()?.let {
                            conversationData.setConversationText(it)
                            firePresenterEvent(Events.TITLE_UPDATED, it, 100)
                        }
                    }
                }, { error ->
                    Log.d(TAG, "Error ", error)
                }))
    }

    val isGroupChat: Boolean
        get() = conversationData.isGroupChat

    fun isTyping(): Boolean {
        return chatApi.isTyping(conversationData.imConversationData)
    }

    /**
     * Read from mControllers on every access rather than cached; the same holds for imData below.
     */
    private val chatApi: IChatApi
        get() = mControllers.im.chatApi

    private val imData: IImData
        get() = mControllers.im.imData

    /**
     * Always returns true, so a collab bundle never closes the screen at this step. With no active
     * XMPP account nothing is set. Otherwise roomId is stored first so that onConversationAdded
     * can match a later type-14 conversation, and only an id other than -1 is loaded at once.
     */
    private fun prepareCollabChat(bundle: Bundle): Boolean {
        val roomJID = bundle.getString("CHAT_JID")
        val roomName = bundle.getString("CHAT_USERNAME")
        val activeXmpp = mControllers.accounts.getAccounts(IAccountsFilter.ACTIVE_XMPP)
        if (activeXmpp.isNotEmpty()) {
            // When several XMPP accounts are active, the first one returned is used.
            val id = chatApi.initCollabChat(roomJID, roomName, activeXmpp[0])

            conversationData.roomId = roomJID
            if (id != -1L) {
                val collabSession = imData.getConversationById(id)
                conversationData.setConversation(collabSession)
            } else if (!(ClientConfig.get().isDebugMode())) {
                Log.e(TAG, "initializeConversation: Conversation already started!")
            }
        }
        return true
    }

    /**
     * A conversation that cannot be found returns false, and initConversation then closes the
     * screen.
     */
    private fun prepareConversationById(bundle: Bundle): Boolean {
        val conversationId = bundle.getLong("CONVERSATION_ID")
        val conversation = imData.getConversationById(conversationId)
        if (conversation != null) {
            conversationData.setConversation(conversation)
            return true
        } else {
            return false
        }
    }

    /**
     * Returns 0 when sending is allowed or no conversation exists yet; otherwise it returns the
     * string resource that explains the block. The first failing check wins, so a disabled account
     * hides every later reason.
     */
    fun canSendMessages(): Int {
        if (!conversationData.isCreated) {
            return 0
        }

        val enabledAccount = conversationData.account
        val hasEnabledAccount = enabledAccount != null && enabledAccount.isEnabled
        if (!hasEnabledAccount) {
            return R.string.tNoAccountActive
        } else if (!enabledAccount!!.isRegistered && conversationData.isImType) {
            return R.string.tNoBuddiesToastAccountsIM
        } else if (!enabledAccount.isRegistered && conversationData.isSmsType
                || (conversationData.isImType && (enabledAccount.type !== EAccountType.Xmpp)
                        && !enabledAccount.getBool(EAccountSetting.IsIMPresence))
                || (conversationData.isSmsType) && !enabledAccount.getBool(EAccountSetting.IsSMS)) {
            // Reached in any of three cases, since && binds tighter than ||: SMS on an
            // unregistered account, IM on a non-XMPP account with IsIMPresence off, or SMS with
            // IsSMS off. Example: a registered SIP account with IsIMPresence false in an IM
            // conversation returns this resource.
            return R.string.tSMSandIMDisabled
        } else if (conversationData.isChatRoom && conversationData.isLeft) {
            // Checked last, so a left chat room on a disabled account reports the account problem
            // instead.
            return R.string.tUserLeftChatRoom
        }

        return 0
    }

    /**
     * All the work runs inside a Runnable handed to ThreadExecutors.scheduleLightWork. Key
     * priority follows the if-chain: CHAT_JID, then CONVERSATION_ID, then CHAT_ROOM, then
     * participant keys, so a bundle with both CONVERSATION_ID and BUDDY_IDS opens by id. An
     * invalid bundle is only logged: no prepare step runs and GO_UP is not fired.
     */
    fun initConversation(bundle: Bundle) {
        ThreadExecutors.scheduleLightWork(Runnable {
            var canInitialize = false
            if (isValidBundle(bundle)) {
                canInitialize = if (bundle.containsKey("CHAT_JID")) {
                    prepareCollabChat(bundle)
                } else if (bundle.containsKey("CONVERSATION_ID")) {
                    prepareConversationById(bundle)
                } else if (bundle.containsKey("CHAT_ROOM")) {
                    prepareChatRoomById(bundle)
                } else if (bundle.containsKey("BUDDY_IDS") || bundle.containsKey("RAW_SMS_NUMBERS")
                        || bundle.containsKey("SMS_NUMBERS")) {
                    prepareConversationByParticipants(bundle)
                } else {
                    false
                }
                // A valid bundle whose prepare step fails closes the screen.
                if (!canInitialize) {
                    cleanAndGoUp()
                }
            } else {
                Log.d(TAG, "bundle: " + bundle.toString())
            }

            if (canInitialize) {
                // For SMS, the number is taken from the first participant key so the title can
                // switch to a matching contact's name.
                if (conversationData.isSmsType) {
                    val phoneNumber = BuddyKeyUtils.getImAdressFromNewBuddyKey(conversationData.participantSet.firstParticipantKey)
                    if (!TextUtils.isEmpty(phoneNumber)) {
                        findContactByNumberAsync(phoneNumber)
                    }
                }
                // Events then follow a fixed order: typing state, publish, provider binding,
                // CONVERSATION_UPDATED, and finally the stored draft as SET_INPUT_TEXT.
                val isTyping = chatApi.isTyping(conversationData.imConversationData)
                firePresenterEvent(Events.USER_TYPING, isTyping)
                Log.d(TAG, "Init Conversation")
                publishActiveConversation()
                dataProvider.setImConversationData(conversationData.id, isHardwiredSession, conversationData.isChatRoom)
                firePresenterEvent(Events.CONVERSATION_UPDATED)
                firePresenterEvent(Events.SET_INPUT_TEXT, imData.getUnsentText(conversationData.id))
                // INPUT_TEXT is sent as a message, not put in the input box, and forwarding
                // depends on this. If the conversation still has no id, sendMessage addresses it
                // by participants.
                if (bundle.containsKey("INPUT_TEXT")) {
                    val text = bundle.getString("INPUT_TEXT")
                    Log.d(TAG, "Trying to send message")
                    sendMessage(text)
                }
                // Files go out at once if the conversation exists; otherwise they wait in
                // filesToSend for onConversationAdded. An empty array is never sent.
                if (bundle.containsKey("FILES_TO_SEND")) {
                    if (conversationData.isCreated) {
                        val filesPathList = bundle.getStringArray("FILES_TO_SEND")
                        if (filesPathList!!.isNotEmpty()) {
                            chatApi.sendFiles(filesPathList, conversationData.id)
                        }
                    } else {
                        filesToSend = bundle.getStringArray("FILES_TO_SEND")
                    }
                }
            }
        })
    }

    /**
     * CONVERSATION_TYPE defaults to 1. Types 1, 11 and 2 build the participant set from BUDDY_IDS,
     * while types 3 and 4 build one SMS participant from the first number. Any other type creates
     * nothing and still returns true. Only a failed IM init or an empty number returns false.
     */
    private fun prepareConversationByParticipants(bundle: Bundle): Boolean {
        val type = bundle.getInt("CONVERSATION_TYPE", 1)
        if (type == 1
                || type == 11
                || type == 2) {
            conversationData.createConversation(bundle.getStringArrayList("BUDDY_IDS"), type)
            // An empty participant set skips initImConversation and still returns true.
            if (!conversationData.participantSet.isEmpty()) {
                val result = chatApi.initImConversation(conversationData.participantSet)
                if (!result) {
                    Log.e(TAG, "Unable to init conversation")
                    return false
                }
            }
        } else if (type == 3) {
            //sms
            val accountId = bundle.getString("KEY_ACCOUNT")
            // KEY_ACCOUNT holds an account nickname in the bundle that forwardSMSTo builds.
            val account = mControllers.accounts.getAccount(accountId)
            val phoneNumber: String
            // RAW_SMS_NUMBERS takes precedence over SMS_NUMBERS. Raw numbers are sanitized for the
            // account, and plain ones are used as given.
            if (bundle.containsKey("RAW_SMS_NUMBERS")) {
                val rawSmsNumbers = bundle.getParcelableArrayList<PhoneNumber>("RAW_SMS_NUMBERS")
                phoneNumber = ImpsUtils.getSanitizedSMSNumber(rawSmsNumbers!![0], account)
            } else if (bundle.containsKey("SMS_NUMBERS")) {
                val smsNumbers = bundle.getStringArrayList("SMS_NUMBERS")
                phoneNumber = smsNumbers?.get(0).toString()
            } else {
                phoneNumber = ""
            }
            if (TextUtils.isEmpty(phoneNumber)) {
                return false
            }
            // A bare number gets the account's Domain setting appended, so "1234" with Domain "d"
            // becomes "1234@d"; a value that already contains @ is kept as is.
            val userAtDomain = if (!phoneNumber.contains("@")) {
                String.format("%s@%s", phoneNumber, account!!.getSettingValue(EAccountSetting.Domain))
            } else {
                phoneNumber
            }
            // The key joins the SIP account type, this account's user@domain and the remote
            // address.
            val key = BuddyKeyUtils.getNewBuddyKey(EAccountType.Sip, ImpsUtils.getUserAtDomainForAccount(account), userAtDomain)
            conversationData.createConversation(key, type)
            chatApi.initSMSConversation(conversationData.participantSet)
        } else if (type == 4) {
            // Unlike type 3, an empty raw list is tolerated, no domain is appended, and the key
            // uses the SmsApi account type.
            val accountId = bundle.getString("KEY_ACCOUNT")
            val account = mControllers.accounts.getAccount(accountId)
            var phoneNumber = ""
            if (bundle.containsKey("RAW_SMS_NUMBERS")) {
                val rawSmsNumbers = bundle.getParcelableArrayList<PhoneNumber>("RAW_SMS_NUMBERS")
                if (rawSmsNumbers != null && !rawSmsNumbers.isEmpty()) {
                    phoneNumber = ImpsUtils.getSanitizedSMSNumber(rawSmsNumbers[0], account)
                }
            } else if (bundle.containsKey("SMS_NUMBERS")) {
                val smsNumbers = bundle.getStringArrayList("SMS_NUMBERS")
                phoneNumber = smsNumbers?.get(0).toString()
            }
            if (TextUtils.isEmpty(phoneNumber)) {
                return false
            }
            val key = BuddyKeyUtils.getNewBuddyKey(EAccountType.SmsApi, ImpsUtils.getUserAtDomainForAccount(account), phoneNumber)
            conversationData.createConversation(key, type)
            chatApi.initSMSConversation(conversationData.participantSet)
        }

        return true
    }

    val isHardwiredSession: Boolean
        get() {
            if (mControllers.settings.getBool(ESetting.FeatureX)) {
                val account = conversationData.account
                if (account != null) {
                    val setting = account.accountSettings[EAccountSetting.Hardwired.name]
                }
            }
            return false
        }

    /**
     * Drafts are stored per conversation id, so an uncreated conversation reads an empty draft and
     * setLastUnsentMessage below stores nothing.
     */
    val lastUnsentMessage: String get() {
        return if (conversationData.isCreated) {
            imData.getUnsentText(conversationData.id)
        } else {
            ""
        }
    }

    fun setLastUnsentMessage(text: String) {
        if (conversationData.isCreated) {
            imData.setUnsentText(conversationData.id, text)
        }
    }

    /**
     * Formats the count against a fixed 160, so 42 gives "42 / 160".
     */
    fun getSMSCounterValue(counter: Int): String {
        return "$counter / 160"
    }

    /**
     * Does nothing until the conversation has an id.
     */
    fun sendTypingNotification(isStarted: Boolean) {
        if (conversationData.isCreated) {
            chatApi.setComposingMessage(conversationData.id, isStarted)
        }
    }

    /**
     * Tells the caller whether a new launch bundle targets the conversation already shown; a
     * bundle without CONVERSATION_ID never matches.
     */
    fun isSameId(bundle: Bundle): Boolean {
        return bundle.containsKey("CONVERSATION_ID")
                && bundle.getLong("CONVERSATION_ID") == conversationData.id
    }

    /**
     * The counter appears only for a created SMS conversation with the length-limit feature on.
     */
    fun showCounterVisibility(): Boolean {
        return (conversationData.isCreated && conversationData.isSmsType
                && mControllers.settings.getBool(ESetting.FeatureLimitSMSCompositionLength))
    }

    /**
     * Requires a created conversation on a registered account and never allows type 2. Type 1
     * needs a group-chat-capable first participant. Type 11 needs fewer than 10 participants and
     * an active chat, so 9 participants pass and 10 fail. Any other type returns false.
     */
    fun canAddMoreParticipants(): Boolean {
        val enabledAccount = conversationData.account
        val isActive = enabledAccount != null && enabledAccount.isRegistered
        val sessionType = conversationData.type
        val condition = (conversationData.isCreated && isActive && sessionType != 2
                && ((sessionType == 1
                        && chatApi.isGroupChatCapable(
                        conversationData.participantSet.firstParticipantKey))
                        || (sessionType == 11 &&
                        conversationData.participantSet.size < 10 && chatApi.isActive(conversationData.id))))

        return condition
    }

    /**
     * Requires an active SIP account and a created conversation that is neither a group chat nor a
     * chat room. Non-XMPP conversations pass at that point. XMPP ones also need a first
     * participant whose vCard has a softphone or a non-empty phone list, which is what
     * phoneListForBuddy can offer.
     */
    open fun canCall(): Boolean {
        val enabledSipAccounts = mControllers.accounts.getActiveAccounts(EAccountType.Sip)

        return (conversationData.isCreated && enabledSipAccounts != null && !enabledSipAccounts.isEmpty() && !conversationData.isGroupChat && !conversationData.isChatRoom) && (!conversationData.isXMPPType
                || (conversationData.firstParticipant != null
                        && (conversationData.firstParticipant as XmppBuddy).vCard != null &&
                        (!TextUtils.isEmpty((conversationData.firstParticipant as XmppBuddy).vCard.getSoftphone())
                              || ((conversationData.firstParticipant as XmppBuddy).vCard.phoneList != null && !(conversationData.firstParticipant as XmppBuddy).vCard.phoneList.isEmpty()))))
    }

    fun collabEnabled(): Boolean {
        return mControllers.collaboration.isCollabAvailable
    }

    /**
     * True only for a created conversation whose account is enabled, registered and allows this
     * kind of chat. IM needs an XMPP account or IsIMPresence, and SMS needs IsSMS.
     */
    fun cannedEnabled(): Boolean {
        if (!conversationData.isCreated) {
            return false
        }

        val account = conversationData.account

        if (account != null) {
            val isEnabledImSession = conversationData.isImType
                    && (account.getType() == EAccountType.Xmpp
                    || account.getBool(EAccountSetting.IsIMPresence))
            val isEnabledSmsSession = conversationData.isSmsType && account.getBool(EAccountSetting.IsSMS)

            return (account.isEnabled && account.isRegistered && (isEnabledImSession || isEnabledSmsSession))
        }
        return false
    }

    val isDeleteMenuItemVisible: Boolean
        get() = conversationData.isCreated

    /**
     * Offered when the remote side is not yet a known buddy (no first participant), the chat is
     * neither a group chat nor SMS, and the account is registered and either has IM presence on or
     * is XMPP. A null account gives false.
     */
    fun canSaveBuddy(): Boolean {
        return ((!conversationData.isGroupChat && conversationData.firstParticipant == null
                && !conversationData.isSmsType && (conversationData.account?.isRegistered ?: false)
                && (conversationData.account?.getBool(EAccountSetting.IsIMPresence) == true
                || conversationData.account?.getType() === EAccountType.Xmpp)))
    }

    /**
     * Refuses with a toast when own presence is offline on an XMPP account; otherwise it builds
     * the screen bundle inside offloadLightWork.
     */
    fun handleSaveBuddy() {
        val ownPresence = mControllers.presence.presence
        if (ownPresence != null && ownPresence.isStatusOffline && conversationData.account != null
                && conversationData.account?.getType() === EAccountType.Xmpp) {
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tBuddyAddUnabledWhenOffline))
        } else {
            offloadLightWork(Runnable {
                val data = Bundle()
                var account: Account?
                if (conversationData.participantSet.isEmpty()) {
                    firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tAddXMPPBuddyFailure))
                } else {
                    val participant = (conversationData.participantSet.list as List<Participant?>)[0]!!
                    account = conversationData.account
                    if (account != null) {
                        data.putString("ACCOUNT_NICKNAME", account!!.getStr(EAccountSetting.Nickname))
                    }
                    // SIP participants open the contact editor in add mode with their address.
                    // XMPP participants open the add-buddy screen with the account nickname. Other
                    // participant types fire nothing.
                    if (participant!!.type === Participant.EParticipantType.SIP) {
                        data.putSerializable("SCREEN_ACTION", "ACTION_ADD")
                        data.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES)
                        data.putString("CONTACT_PHONE_NUMBER", participant!!.remoteAddress)
                        data.putInt("PHONE_TYPE",
                                -999)
                        firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, data)
                    } else if (participant!!.type === Participant.EParticipantType.XMPP) {
                        data.putString("KEY_PHONE_NUMBER", participant!!.remoteAddress)
                        account?.let {
                            data.putString("KEY_ACCOUNT_NICKNAME", it.getStr(EAccountSetting.Nickname))
                        }
                        firePresenterEvent(Events.GO_TO_ADD_XMPP_BUDDY_SCREEN, data)
                    }
                }
            })
        }
    }

    fun canSaveContact(): Boolean {
        return conversationData.isSmsType && contact == null
    }

    // Only applicable to SIP participants
    fun canAddToExisting(): Boolean {
        // Both save checks are consulted only after the first participant is confirmed to be SIP.
        if (!conversationData.participantSet.list.isEmpty()) {
            val participant = (conversationData.participantSet.list as List<Participant?>)[0]
            if (participant?.type === Participant.EParticipantType.SIP) {
                return canSaveBuddy() || canSaveContact()
            }
        }
        return false
    }

    /**
     * Applies only to SMS conversations; the phone type comes from getPhoneTypeForContacts.
     */
    fun handleSaveContact() {
        val participant = (conversationData.participantSet.list as List<Participant?>)[0]
        if (participant != null && conversationData.isSmsType) {
            val data = Bundle(4)
            data.putSerializable("SCREEN_ACTION", "ACTION_ADD")
            data.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.CONTACTS)
            data.putString("CONTACT_PHONE_NUMBER", participant!!.remoteAddress)
            data.putInt("PHONE_TYPE", getPhoneTypeForContacts(participant!!.remoteAddress))
            firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, data)
        }
    }

    // Add SIP participant to existing device contact
    fun handleAddToExisting(contactId: String) {
        val participant = (conversationData.participantSet.list as List<Participant?>)[0]
        if (participant?.type === Participant.EParticipantType.SIP) {
            val data = Bundle(7)
            // The account is found from the participant's own account field, limited to SIP;
            // without a match the nickname is left out of the bundle.
            val account = Controllers.get().accounts.getAccountForUserAtDomain(participant!!.account, EAccountType.Sip)
            if (account != null) data.putString("ACCOUNT_NICKNAME", account.getStr(EAccountSetting.Nickname))
            data.putSerializable("SCREEN_ACTION", "ACTION_EDIT")
            data.putString("CONTACT_ID", contactId)
            data.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES)
            data.putString("CONTACT_PHONE_NUMBER", participant!!.remoteAddress)
            data.putInt("PHONE_TYPE", -999)
            firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, data)
        }
    }

    /**
     * Returns -999 only when the softphone-type setting is on and the number is not numeric;
     * otherwise it returns 2.
     */
    private fun getPhoneTypeForContacts(phoneNumber: String): Int {
        return if (mControllers.settings.getBool(ESetting.HaveSoftphoneType) && !Validator.isNumeric(phoneNumber)) -999 else 2
    }

    /**
     * Null for group chats and for non-IM conversations with no matched contact. IM conversations
     * use the first participant's own bundle.
     */
    val participantBundle: Bundle?
        get() {
            var data: Bundle?
            if (isGroupChat) {
                return null
            } else if (conversationData.isImType) {
                data = conversationData.firstParticipant?.toBundle()
            } else {
                data = contact?.let { getContactBundle(it) }
            }
            return data
        }

    private fun getContactBundle(contact: Contact): Bundle {
        val data = Bundle()
        data.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES)
        data.putString("CONTACT_SUB_TYPE", "SIP")
        data.putString("CONTACT_ID", contact.getId())
        return data
    }

    /**
     * Chat room members take precedence when a chat room is set.
     */
    val participantList: ArrayList<String>
        get() = ArrayList((conversationData.getChatRoom()?.members ?: conversationData.participantSet).setOfBuddyKeys)

    /**
     * Two gates run first: with provisioning on, the user must be logged in, and canCall must
     * pass. Both failures are only logged. SIP and SMS conversations go to callSipNumber, type 1
     * goes to callXmppBuddy, and any other type does nothing.
     */
    fun call() {
        if (mControllers.settings.getBool(ESetting.FeatureProvisioning) && mControllers.provisioning.loginState !== EProvisioningState.LoggedIn) {
            Log.w(TAG, "call - Trying to call when logged out")
            return
        }

        if (!canCall()) {
            Log.w(TAG, "call - Trying to call with no registered accounts")
            return
        }

        if (conversationData.isSipType || conversationData.isSmsType) {
            callSipNumber()
        } else if (conversationData.type == 1) {
            callXmppBuddy()
        }
    }

    /**
     * Dials the address decoded from the first participant key and shows the conversation title as
     * the callee. Type 4 always uses the primary account, and a missing account also falls back to
     * it. Without a nickname nothing is dialled. A failed call fires ON_IM_ERROR only if the phone
     * controller reports a last error.
     */
    open fun callSipNumber() {
        val firstParticipantKey = conversationData.participantSet.firstParticipantKey
        if (TextUtils.isEmpty(firstParticipantKey)) {
            return
        }
        val imAddress = BuddyKeyUtils.getImAdressFromNewBuddyKey(firstParticipantKey)

        val to = conversationData.conversationTitle
        var account = conversationData.account
        if (conversationType == 4) {
            account = Controllers.get().accounts.primaryAccount
        }
        if (account == null) {
            account = Controllers.get().accounts.primaryAccount
        }
        val fromAccountNick = if (account != null) account.getStr(EAccountSetting.Nickname) else null
        if (TextUtils.isEmpty(fromAccountNick)) {
            return
        }
        BIAnalytics.get().reportUIClick("dial-from-IM")
        val result = mControllers.phone.call(imAddress, fromAccountNick, to, CallData.ECallType.Generic)
        if (!result) {
            val briaError: BriaError? = mControllers.phone.lastError
            briaError?.let { firePresenterEvent(Events.ON_IM_ERROR, it) }
        }
    }

    /**
     * One number is dialled at once. Several fire SHOW_NUMBER_CHOOSER_4CALL with no payload, and
     * none is only logged.
     */
    private fun callXmppBuddy() {
        val phoneNumberList = phoneListForBuddy
        if (phoneNumberList.isEmpty()) {
            Log.e(TAG, "callXmppBuddy - unexpected case: xmpp buddy has no phone numbers")
        } else if (phoneNumberList.size == 1) {
            callXmppNumber(phoneNumberList[0])
        } else if (phoneNumberList.size > 1) {
            firePresenterEvent(Events.SHOW_NUMBER_CHOOSER_4CALL)
        }
    }

    /**
     * Copies the vCard phone list and appends the softphone as a preferred Voice entry, so two
     * numbers plus a softphone give three entries with the softphone last. A NullPointerException
     * stops the build and returns what was gathered so far, such as an empty list when the vCard
     * or its phone list is null.
     */
    val phoneListForBuddy: List<VCard.PhoneNumberType>
        get() {
            var list: List<VCard.PhoneNumberType> = ArrayList<VCard.PhoneNumberType>()
            if (null != conversationData.firstParticipant) {
                try {
                    list = ArrayList<VCard.PhoneNumberType>((conversationData.firstParticipant as XmppBuddy).vCard.phoneList)
                    if ((conversationData.firstParticipant as XmppBuddy).vCard.getSoftphone() != null && !TextUtils.isEmpty((conversationData.firstParticipant as XmppBuddy).vCard.getSoftphone())) {
                        val phoneNumberWrapper = (conversationData.firstParticipant as XmppBuddy).vCard.PhoneNumberType()
                        phoneNumberWrapper.number = (conversationData.firstParticipant as XmppBuddy).vCard.getSoftphone()
                        phoneNumberWrapper.phoneType = VCard.EPhoneType.Voice
                        phoneNumberWrapper.isPreferred = true
                        (list as ArrayList<VCard.PhoneNumberType>).add(phoneNumberWrapper)
                    }
                } catch (e: NullPointerException) {
                }
            }
            return list
        }

    /**
     * Always calls from the primary account's nickname; the callee label is the first
     * participant's display name, or empty.
     */
    fun callXmppNumber(numberWrapper: VCard.PhoneNumberType) {
        val nickname = mControllers.accounts.primaryAccount.getStr(EAccountSetting.Nickname)
        var to = conversationData.firstParticipant?.displayName
        if (to == null) to = ""
        mControllers.phone.call(numberWrapper.number, nickname, to, CallData.ECallType.Generic)
    }

    /**
     * Unlike onSettingsChanged, it reads the current setting values directly, so it can be called
     * at any time to close a conversation whose feature is off.
     */
    internal fun validateConversation() {
        // Duplicates the validation done in onSettingsChanged
        if (conversationData.isImType && !mControllers.settings.getBool(ESetting.ImPresence)) {
            cleanAndGoUp()
        } else if (conversationData.isSmsType && !mControllers.settings.getBool(ESetting.Sms)) {
            cleanAndGoUp()
        }
    }

    /**
     * The rejection loop runs before deletion, while selectedFileTransferMessages still reflects
     * the selection.
     */
    fun deleteSelectedMessages() {
        for (selectedMessage in dataProvider.selectedFileTransferMessages) {
            chatApi.rejectMessage(selectedMessage)
        }
        dataProvider.deleteSelectedMessages()
    }

    /**
     * Does nothing for an uncreated conversation. Typing state and draft are cleared first because
     * both are keyed by the id, and cleanAndGoUp then sets the conversation to null. The
     * conversation and the chat room are each removed only if present.
     */
    fun handleDeleteConversation() {
        offloadLightWork(Runnable {

            if (conversationData.isCreated) {
                sendTypingNotification(false)
                setLastUnsentMessage("")
                val conversation = conversationData.imConversationData
                if (conversation != null) {
                    imData.removeConversation(conversation)
                }
                val chatRoom = conversationData.chatRoom
                if (chatRoom != null) {
                    imData.chatRoomRepo.deleteChatRoom(chatRoom)
                }
                firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tSessionDeleted))
                cleanAndGoUp()
            }
        })
    }

    /**
     * Builds a launch bundle with the keys initConversation reads and passes it to the view as
     * FORWARD_MESSAGES. Any buddy key without an account aborts with a toast.
     */
    fun forwardSelectedMessagesTo(buddyList: ArrayList<String>) {
        offloadLightWork(Runnable {
            if (!isBuddyListValid(buddyList)) {
                firePresenterEvent(Events.SHOW_TOAST, R.string.tUnableToCreateSessionForBuddies)
                return@Runnable
            }

            // Only transfers that pass isTransferValidForForwarding are resent, by file path.
            val transferMessages = dataProvider.selectedFileTransferMessages
                    .filter { it.isTransferValidForForwarding }

            val filePaths = transferMessages
                    .map { it.filePath }

            var message = dataProvider.selectedMessagesAsString

            val messageData = Bundle()
            messageData.putStringArrayList("BUDDY_IDS", buddyList)
            if (filePaths.isNotEmpty()) {
                messageData.putStringArray("FILES_TO_SEND", filePaths.toTypedArray())
            }

            // Text over 1000 characters, the same limit as messageMaxLength, is cut and the user
            // is warned; the forward still goes ahead.
            if (message.length > 1000) {
                message = SdkStringCutter.truncate(message, 1000)
                firePresenterEvent(Events.SHOW_TOAST, R.string.tMaxMeassage)
            }
            val sessionType: Int
            // Several buddies give 11. A single SIP buddy gives 2, a single SMSAPI buddy 4, and
            // any other single buddy 1; an empty list also gives 1.
            sessionType = if (buddyList.isNotEmpty()) {
                if (buddyList.size > 1) {
                    11
                } else {
                    val participant = Participant(buddyList[0])
                    if (participant.type === Participant.EParticipantType.SIP) {
                        2
                    } else if (participant.type === Participant.EParticipantType.SMSAPI) {
                        4
                    } else {
                        1
                    }
                }
            } else {
                1
            }

            // Blank text is left out, so initConversation sends no message.
            if (!message.isNullOrBlank()) {
                messageData.putString("INPUT_TEXT", message)
            }

            messageData.putInt("CONVERSATION_TYPE", sessionType)
            firePresenterEvent(Events.FORWARD_MESSAGES, messageData)

        })
    }


    /**
     * Fails on the first key whose account part is NO_ACCOUNT_ID; an empty list passes.
     */
    private fun isBuddyListValid(buddyList: ArrayList<String>): Boolean {
        for (buddyKey in buddyList) {
            val account = BuddyKeyUtils.getAccountFromNewBuddyKey(buddyKey)
            if (account == "NO_ACCOUNT_ID") {
                return false
            }
        }

        return true
    }

    /**
     * Goes ahead only when exactly one active SIP account has SMS enabled; zero or several clear
     * the selection and show a toast. The bundle names the account by nickname and carries the raw
     * numbers, and INPUT_TEXT is set even when empty.
     */
    fun forwardSMSTo(numbers: ArrayList<PhoneNumber>) {
        var selectedAccount: Account? = null
        val smsAccounts = mControllers.accounts.getActiveAccountsWithEnabledSMS(EAccountType.Sip)

        if (smsAccounts.size == 1) {
            selectedAccount = smsAccounts[0]
        }

        if (null == selectedAccount) {
            firePresenterEvent(Events.CLEAR_SELECTION)
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tNoActiveSmsAccount))
            return
        }

        val message = dataProvider.selectedMessagesAsString

        val data = Bundle()
        // Type 4 for an SmsApi account and 3 otherwise, matching the two SMS branches of
        // prepareConversationByParticipants.
        if (selectedAccount.type === EAccountType.SmsApi) {
            data.putInt("CONVERSATION_TYPE", 4)
        } else {
            data.putInt("CONVERSATION_TYPE", 3)
        }
        data.putString("KEY_ACCOUNT", selectedAccount.getStr(EAccountSetting.Nickname))
        data.putParcelableArrayList("RAW_SMS_NUMBERS", numbers)
        data.putString("INPUT_TEXT", message)
        firePresenterEvent(Events.FORWARD_MESSAGES, data)
    }

    /**
     * Works on a copy of the participant set. A one-to-one chat is not extended: a new type 11
     * conversation with all keys is requested through START_CONVERSATION. An existing group chat
     * gets the participants through the chat API.
     */
    fun addParticipants(list: ArrayList<String>) {
        if (!canAddMoreParticipants()) {
            firePresenterEvent(Events.SHOW_TOAST, R.string.tAddParticipantFailed)
            return
        }

        val participantsSet = ParticipantsSet(conversationData.participantSet as Collection<Participant>)

        for (s in list) {
            participantsSet.add(Participant(s))
        }
        if (!conversationData.isGroupChat) {
            val data = Bundle()
            data.putInt("CONVERSATION_TYPE", 11)
            data.putStringArrayList("BUDDY_IDS", ArrayList(participantsSet.setOfBuddyKeys))
            firePresenterEvent(Events.START_CONVERSATION, data)
        } else {
            chatApi.addParticipants(conversationData.imConversationData, participantsSet)
        }
    }

    /**
     * True only for a created type 1 conversation whose account has remote sync enabled.
     */
    fun remoteSyncEnabled(): Boolean {
        return conversationData.isCreated && conversationData.type == 1 && RemoteSyncUtil.remoteSyncEnabled(conversationData.account)
    }

    /**
     * Order: the conversation reference is cleared, the provider is emptied, then GO_UP fires.
     */
    private fun cleanAndGoUp() {
        conversationData.setConversation(null)
        dataProvider.clean()
        firePresenterEvent(Events.GO_UP)
    }

    /**
     * Ignores changes until a conversation exists. Example: settings {ImPresence} with an IM
     * conversation and ImPresence now false closes the screen, while the same set with an SMS
     * conversation does nothing.
     */
    override fun onSettingsChanged(settings: Set<ESetting>?) {
        if (!conversationData.isCreated || settings == null) {
            return
        }
        if (settings.contains(ESetting.ImPresence) && conversationData.isImType) {
            if (!mControllers.settings.getBool(ESetting.ImPresence)) {
                cleanAndGoUp()
            }
        } else if (settings.contains(ESetting.Sms) && conversationData.isSmsType) {
            if (!mControllers.settings.getBool(ESetting.Sms)) {
                cleanAndGoUp()
            }
        }
    }

    /**
     * Changes to own presence and subscription requests need no reaction here.
     */
    override fun onPresenceUpdate(myPresence: OwnPresence, prevPresence: OwnPresence?) {}
    override fun onSubscriptionRequest() {}
    /**
     * Redraws only when the address belongs to this conversation: the participants bar for group
     * chats, the action bar otherwise.
     */
    override fun onRemoteEndPresenceChanged(accId: String?,
                                            remoteAddr: String?, presenceStatus: EPresenceStatus?,
                                            presenceNote: String?) {
        if (conversationData.isCreated
                && conversationData.participantSet.containsRemoteAddress(remoteAddr)) {
            firePresenterEvent(if (isGroupChat) Events.UPDATE_PARTICIPANTS_BAR else Events.UPDATE_ACTION_BAR)
        }
    }

    /*
	 * IAccountsCtrlObserver
	 */
    override fun onAccountStatusChanged(accountInfo: Account?, isPrimaryAccountStatusChanged: Boolean) {
        // Fires for any account's status change, not only this conversation's account.
        firePresenterEvent(Events.ACCOUNTS_CHANGED)
    }

    override fun onPrimaryAccountChanged(accountInfo: Account?) {}
    override fun onBuddyRequestNumberChanged(newNum: Int, totalNewNum: Int) {}
    override fun onVpnConnectionFailed(errCode: Int, androidErrCode: String?) {}
    /**
     * Fires for every accounts change, so the view re-reads account-dependent checks such as
     * canSendMessages.
     */
    override fun onAccountsChanged(changeInfo: AccountsChangeInfo?) {
        firePresenterEvent(Events.ACCOUNTS_CHANGED)
    }

    override fun onAccountVMNumberChanged(tptr: VoiceMail?) {}

    /**
     * Both connecting and disconnecting only make the view rebuild its menu, so menu items are
     * checked again.
     */
    override fun onNetworkConnected(conType: INetworkObserver.ENetworkType?, cellType: INetworkObserver.EMobileType?) {
        firePresenterEvent(Events.INVALIDATE_MENU)
    }

    override fun onNetworkDisconnected() {
        firePresenterEvent(Events.INVALIDATE_MENU)
    }

    override fun onPhoneStateChanged(connectionSpeed: INetworkObserver.EPhoneMonitoring?) {}

    override fun onOwnerChanged() {
    }

    /**
     * Handles request 524 with resultCode -1 (Activity.RESULT_OK): the first recognizer result
     * goes to the view as ADD_MESSAGE_WORD. An empty or missing list is ignored.
     */
    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(activity, requestCode, resultCode, data)
        if (requestCode == 524 && resultCode == -1) {
            data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.let { strings ->
                if (strings.size > 0) {
                    Log.d(TAG, "Voice Input got this: " + strings[0])
                    firePresenterEvent(Events.ADD_MESSAGE_WORD, strings[0])
                }
            }
        }
    }

    /**
     * Requires both an installed activity for ACTION_RECOGNIZE_SPEECH and the voice input feature
     * setting.
     */
    val isVoiceInputEnabled: Boolean
        get() = (context.packageManager.queryIntentActivities(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).size > 0
                && mControllers.settings.getBool(ESetting.FeatureVoiceInput))

    fun hasParticipants(): Boolean {
        return !conversationData.participantSet.isEmpty()
    }

    /**
     * Starts with the localized To label and appends each participant, padded with a space on each
     * side inside a rounded span, with two spaces between entries. The active colour needs both
     * the participant and the conversation to be active.
     */
    val participantsText: CharSequence get() {
        val builder = SpannableStringBuilder(context.getString(R.string.tTo))
        for (participant in conversationData.participantSet.list) {
            val spannableString = SpannableString(" " + participant.name + " ")
            val color = if (conversationData.isParticipantActive(participant) && conversationData.isActive)
                R.color.participant_background_active_color
            else
                R.color.participant_background_inactive_color

            spannableString.setSpan(RoundedBackgroundSpan(context, color, R.color.black), 0, spannableString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.append("  ")
            builder.append(spannableString)
        }
        return builder
    }

    val participantNames: String get() {
        return conversationData.participantSet.getShortParticipantList(context)
    }

    /**
     * The same type value that onConversationAdded matches against roomId.
     */
    val isCollab: Boolean
        get() = conversationData.type == 14

    fun shouldParseHyperlinks(): Boolean {
        return mControllers.settings.getBool(ESetting.ImHyperlinkPreview)
    }

    /**
     * Null is ignored. The send runs in offloadHeavyWork, and only a false result shows a toast,
     * passed as a resource id.
     */
    fun sendImages(selectedImages: Array<String>?) {
        if (selectedImages != null) {
            offloadHeavyWork(Runnable {
                if (chatApi.sendImages(selectedImages, conversationData.id) == false) {
                    firePresenterEvent(Events.SHOW_TOAST, R.string.tSendFileUnable)
                }
            })
        }
    }


    /**
     * Only one-to-one XMPP conversations with the file transfer feature on.
     */
    val isFileTransferEnabled: Boolean
        get() = conversationData.isXMPPType && !conversationData.isGroupChat && mControllers.settings.getBool(ESetting.FeatureFileTransfer)

    fun startHostWithParticipantInvite() {
        mControllers.collaboration.startHostFromChat(conversationData.imConversationData)
    }

    val isConferenceLive: Boolean get() {
        return mControllers.collaboration.isConferenceLive
    }

    val isConferenceHosted: Boolean get() {
        return ParticipantManager.isCurrentUserModerator()
    }

    fun inviteParticipantToJoinConf() {
        mControllers.collaboration.fetchConferenceInviteFromChat(conversationData.imConversationData)
    }

    /**
     * Same flow as sendImages, except the toast text is resolved to a String first;
     * onConversationAdded uses this method for stashed files.
     */
    fun sendFiles(selectedFiles: Array<String>?) {
        if (selectedFiles != null) {
            offloadHeavyWork(Runnable {
                if (!chatApi.sendFiles(selectedFiles, conversationData.id)) {
                    firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tSendFileUnable))
                }
            })
        }
    }

    override fun onListLoading() {}

    /**
     * Each finished load republishes, so the selection follows whether the provider now has data.
     */
    override fun onListLoaded(length: Int) {
        publishActiveConversation()
    }

    val isChatRoom: Boolean
        get() = conversationData.isChatRoom

    val isPrivateChatRoom: Boolean
        get() = conversationData.isPrivateChatRoom

    /**
     * Shown only in debug mode.
     */
    fun showMenuChatRoomMembersItem(): Boolean {
        val clientConfig = ClientConfig.get()
        return (clientConfig.isDebugMode())
    }

    /**
     * Collects the selected text inside offloadLightWork and hands it to the view as
     * SEND_TO_CLIPBOARD.
     */
    fun prepareSelectedMessagesForCopying() {
        offloadLightWork(Runnable {
            firePresenterEvent(Events.SEND_TO_CLIPBOARD, dataProvider.selectedMessagesAsString)
        })
    }

    /**
     * The same 1000 limit that forwardSelectedMessagesTo enforces.
     */
    val messageMaxLength: Int
        get() = 1000

    companion object {

        /**
         * The same "ACTION" key that publishActiveConversation writes as a literal.
         */
        val KEY_CHAT_ACTION = "ACTION"
        val KEY_CHAT_MESSAGE = "MESSAGE"
        val ACTION_FORWARD = "FORWARD"
    }
}
