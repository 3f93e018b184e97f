/*
 * Turns call-log entries into a list of groups for a RecyclerView-style adapter and handles the
 * menu and button actions on those rows. Call-log emissions go through buildGroupedList into
 * mGroupedList. The view is then told to redraw, and contact lookups start; they fill contact data
 * into the group items in place and report each changed row. Each group merges a run of
 * consecutive entries with the same number. At most one group is expanded, and its detail rows sit
 * right after it in the same flat list, so positions count both kinds of row. onCreate must run
 * before any menu action, since it sets the lateinit APIs. onSubscribe and onUnsubscribe pair the
 * minute-tick receiver, and onDestroy disposes all subscriptions.
 */
package com.lanvino.voip.ui.main.calllog.refactoring

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateUtils

import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.accounts.DialPlanHelper
import com.lanvino.common.controller.accounts.IAccountsFilter
import com.lanvino.common.controller.calllog.CallLogApi
import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.lanvino.common.controller.calllog.db.CallType
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager
import com.lanvino.common.controller.contacts.genband.GenbandContactDataConversion
import com.lanvino.common.controller.contacts.local.ContactsApi
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.refactoring.BuddyKeyUtils
import com.lanvino.common.controller.license.features.EFeature
import com.lanvino.common.controller.phone.IPhoneCtrlEvents
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.branding.EGuiVisibility
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider
import com.lanvino.common.util.GlobalConstants
import com.lanvino.common.util.Log
import com.lanvino.common.util.RecordingUtils
import com.lanvino.common.util.Utils
import com.lanvino.common.util.Validator
import com.lanvino.voip.R
import com.lanvino.voip.service.BriaVoipService

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.TimeUnit

/**
 * Serves a flat list that mixes CallLogGroupItem rows with the CallLogContentItem rows of the one
 * expanded group. Menu checks use getGroupItemAt, so a position that points at a detail row acts
 * like an empty position.
 */
class CallLogListPresenter : AbstractPresenter(), ISimpleDataProvider<CallLogItemModel> {

    /**
     * Resolved once when the presenter is constructed.
     */
    val title: String = getString(R.string.tCallLog)

    private lateinit var mCallLogApi: CallLogApi
    private lateinit var mContactsApi: ContactsApi

    /**
     * Holds the group rows plus the detail rows of the expanded group, in display order. It is
     * replaced as a whole on each call-log emission. Contact lookups from an io thread change its
     * group objects, so code that walks or reshapes it locks on the list itself.
     */
    private val mGroupedList: MutableList<CallLogItemModel> = Collections.synchronizedList(mutableListOf())
    /**
     * Index in mGroupedList of the expanded group's row, or -1 when none is expanded. Every list
     * rebuild and toggle reads it and rewrites it.
     */
    private var mExpandedPosition = -1

    /**
     * Holds the long-lived call-log and contacts subscriptions and the fire-and-forget delete
     * calls.
     */
    private val mCompositeDisposable = CompositeDisposable()
    /**
     * Kept apart so that restartUpdatingContactInfo can drop all pending contact lookups without
     * touching the subscriptions in mCompositeDisposable.
     */
    private val mUpdateContactInfoDisposable = CompositeDisposable()

    private var mIsMetaswitchBrand = false

    override fun onCreate() {
        super.onCreate()

        // Checked once here; getNumberFormattedForScreen reads the cached flag on every
        // context-menu title.
        mIsMetaswitchBrand = Utils.Brands.isBrand(context, "Metaswitch")

        // Menu actions use this lateinit field, so calling them before onCreate throws
        // UninitializedPropertyAccessException.
        mCallLogApi = mControllers.callLog.api
        // Delivered on the main thread: the list is the adapter's data, which the RecyclerView
        // reads there.
        mCompositeDisposable.add(mCallLogApi.getAll().observeOn(AndroidSchedulers.mainThread()).subscribe(
            {
                // Each emission is the whole current list of entities, not a delta, so the grouped
                // list is rebuilt from scratch.
                onCallLogDataChanged(it)
            },
            {
                Log.e("CallLogListPresenter", "Call log error", it)
            }
        ))

        // restartUpdatingContactInfo, reached from call-log delivery, reads this field.
        mContactsApi = mControllers.contacts.contactsApi
        // throttleLast passes the last contacts change in each one-second window. A burst of
        // changes causes one lookup pass, not one per change.
        mCompositeDisposable.add(mContactsApi.observable.subscribeOn(Schedulers.io())
            .throttleLast(1, TimeUnit.SECONDS, Schedulers.io())
            .subscribe(
                {
                    // Runs on an io thread, which is why restartUpdatingContactInfo locks
                    // mGroupedList while it iterates.
                    onContactsChanged()
                },
                {
                    Log.e("CallLogListPresenter", "Contacts error", it)
                }
            ))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending contact lookups are dropped before the main subscriptions.
        stopUpdatingContactInfo()
        clear(mCompositeDisposable)
    }

    override fun onSubscribe() {
        super.onSubscribe()

        // Gives a newly attached view the current list even when no call-log emission arrives.
        firePresenterEvent(Events.DATA_SET_CHANGED)

        // Registered on the application context; onUnsubscribe must unregister it from the same
        // context, so each subscribe needs a matching unsubscribe.
        context.applicationContext.registerReceiver(mTimeTickReceiver, IntentFilter(Intent.ACTION_TIME_TICK))
    }

    override fun onUnsubscribe() {
        super.onUnsubscribe()

        context.applicationContext.unregisterReceiver(mTimeTickReceiver)
    }

    override fun getItemsCount() = mGroupedList.size

    /**
     * Returns null for any out-of-range index, including -1. Callers such as toggleGroup pass
     * mExpandedPosition directly and rely on that.
     */
    override fun getItemAt(position: Int) = mGroupedList.getOrNull(position)

    /**
     * Intentionally empty; nothing here needs releasing at this point.
     */
    override fun clean() {

    }

    fun onNewConfig(reminderBundle: Bundle?) {
        // The bundle is only read for call-reminder keys; any other content is ignored.
        handleCallReminder(reminderBundle)
    }

    /*----------------------------------------------------------------------------------------------------*/
    /* MENU functions */
    /*----------------------------------------------------------------------------------------------------*/

    val isMenuDeleteAllEnabled get() = itemsCount != 0

    /**
     * Same rule as delete-all: enabled whenever at least one row is shown, even when no missed
     * calls exist.
     */
    val isMenuDeleteMissedEnabled get() = itemsCount != 0

    /**
     * Also needs collaboration to be available, since conference entries only matter then.
     */
    val isMenuDeleteConferenceEnabled get() = itemsCount != 0 && mControllers.collaboration.isCollabAvailable

    val isMenuDeleteEnabled get() = itemsCount != 0

    @Suppress("UNUSED_PARAMETER")
    fun isMenuDeleteCallRecordEnabled(position: Int) = false

    fun isMenuCallEnabled(position: Int): Boolean {
        // For a detail row or an empty position the group is null, and that null goes on to
        // isAnonymous.
        return !isAnonymous(getGroupItemAt(position))
    }

    /**
     * Hidden entirely under Broadworks. Anonymous callers qualify only with the Genband feature.
     * The number must be non-empty and the group must not already carry a local contact id.
     */
    fun isMenuAddContactEnabled(position: Int): Boolean {
        if (mControllers.broadworks.isBroadworksEnabled) {
            return false
        }

        val group = getGroupItemAt(position) ?: return false

        if (isAnonymous(group) && !mControllers.settings.getBool(ESetting.FeatureGenband)) {
            return false
        }

        // getNumberForContacts depends on the RemoveFullyQualifiedNameFromContacts setting, so the
        // emptiness check uses the same form that would be saved.
        return getNumberForContacts(group).isNotEmpty() && !isContactExists(group)
    }

    fun isMenuViewContactEnabled(position: Int): Boolean {
        val group = getGroupItemAt(position) ?: return false

        return isContactExists(group)
    }

    fun isMenuUpdateContactEnabled(position: Int): Boolean {
        // Shares the add rule exactly: updating an existing contact is offered only for numbers
        // not yet linked to a local contact.
        return isMenuAddContactEnabled(position)
    }

    fun isMenuSendSmsEnabled(position: Int): Boolean {
        // The inner return leaves the whole function with false for anonymous numbers. A null
        // group or an unknown account nickname falls through to the elvis and also gives false.
        val smsCapableAccount = getGroupItemAt(position)?.let {
            if (isAnonymous(it)) {
                return false
            }

            mControllers.accounts.getAccount(it.accountNickname)
        } ?: return false

        // Needs the IMPS license plus one of two paths: the SMS setting with an SMS-capable group
        // account, or the SMS API feature with at least one registered SmsApi account. The group
        // account must resolve even for the second path.
        return mControllers.license.checkFeature(EFeature.IMPS)
                && ((mControllers.settings.getBool(ESetting.Sms)
                && smsCapableAccount.getBool(EAccountSetting.IsSMS))
                || (mControllers.settings.getBool(ESetting.FeatureSMSApi)
                && mControllers.accounts.getAccounts(IAccountsFilter { it.type == EAccountType.SmsApi && it.isRegistered }).isNotEmpty()))
    }

    /**
     * IM is offered only for groups linked to a local contact whose own account still exists and
     * supports IM.
     */
    fun isMenuSendImEnabled(position: Int): Boolean {
        if (mControllers.broadworks.isBroadworksEnabled) {
            return false
        }

        val group = getGroupItemAt(position) ?: return false

        if (isAnonymous(group)) {
            return false
        }

        if (!isLocalContactId(group.contactId)) {
            return false
        }

        val imCapableAccount = mControllers.accounts.getAccount(group.accountNickname) ?: return false

        // The meet-me URI is compared case-insensitively, while the voicemail number must match
        // exactly; either match hides the IM entry.
        val isUriMeetMe = group.number.equals(imCapableAccount.getStr(EAccountSetting.GenbandAccMeetMeConferenceSipUri), ignoreCase = true)
        val isNumberVoicemail = group.number == imCapableAccount.getStr(EAccountSetting.VMNumber)

        return mControllers.license.checkFeature(EFeature.IMPS)
                && mControllers.settings.getBool(ESetting.ImPresence)
                && (imCapableAccount.type === EAccountType.Xmpp || imCapableAccount.getBool(EAccountSetting.IsIMPresence))
                && !isUriMeetMe && !isNumberVoicemail
    }

    /**
     * Anonymous numbers are excluded first through isMenuCallEnabled.
     */
    fun isMenuVideoCallEnabled(position: Int): Boolean {
        if (!isMenuCallEnabled(position)) {
            return false
        }

        val group = getGroupItemAt(position) ?: return false

        // An empty or null nickname falls back to the primary account. A named account that no
        // longer exists disables the entry instead of falling back.
        val account = if (group.accountNickname?.isNotEmpty() == true) {
            mControllers.accounts.getAccount(group.accountNickname)
        } else {
            mControllers.accounts.primaryAccount
        } ?: return false

        val isUriMeetMe = group.number.equals(account.getStr(EAccountSetting.GenbandAccMeetMeConferenceSipUri), ignoreCase = true)
        val isNumberVoicemail = group.number == account.getStr(EAccountSetting.VMNumber)

        // Accounts set to always offer video get no separate video entry.
        return mControllers.accounts.isVideoEnabled(account)
                && !account.getBool(EAccountSetting.AlwaysOfferVideo)
                && !isUriMeetMe && !isNumberVoicemail
    }

    /**
     * Transfer needs exactly one active call in the in-call state, a non-anonymous, non-conference
     * target, no running conference and no Broadworks. Under Genband, transfer must also be
     * neither disabled on the primary account nor hidden in the GUI configuration.
     */
    fun isMenuTransferCallEnabled(position: Int): Boolean {
        getGroupItemAt(position) ?: return false

        if (mControllers.collaboration.hasConferenceCall() || isConference(getGroupItemAt(position))) {
            return false
        }

        if (mControllers.broadworks.isBroadworksEnabled) {
            return false
        }

        if (isAnonymous(getGroupItemAt(position))) {
            return false
        }

        if (mControllers.phone.getCallCount() != 1) {
            return false
        }

        if (mControllers.phone.phoneState != IPhoneCtrlEvents.EPhoneState.eInCall) {
            return false
        }

        if (mControllers.settings.getBool(ESetting.FeatureGenband)
                && (mControllers.accounts.primaryAccount.getBool(EAccountSetting.GenbandAccDisableCallTransfer)
                || ClientConfig.get().getGuiVisibility(EGuiElement.CallControlTransfer) === EGuiVisibility.Hidden)) {
            return false
        }

        return true
    }

    fun isMenuPrefixCallEnabled(position: Int): Boolean {
        return mControllers.phone.isPrefixCallingEnabled && isMenuCallEnabled(position)
    }

    fun isMenuConferenceCallEnabled(position: Int): Boolean {
        // The position is ignored; only whether collaboration is available matters.
        return mControllers.collaboration.isCollabAvailable
    }

    fun isMenuHostedConferenceCallEnabled(position: Int): Boolean {
        return mControllers.collaboration.isCollabAvailable
    }

    fun isMenuOnlyConferenceRelatedActionsAllowed(position: Int): Boolean {
        // True only when the group's first call type is a conference; a null group gives false.
        return isConference(getGroupItemAt(position))
    }

    @SuppressLint("RxSubscribeOnError")
    fun onMenuDeleteAll() {
        // Reset so that the rebuild triggered by the resulting call-log emission does not try to
        // restore an expansion. The list itself changes only through the getAll subscription.
        mExpandedPosition = -1

        mCompositeDisposable.add(mCallLogApi.deleteAll().subscribe())
    }

    @SuppressLint("RxSubscribeOnError")
    fun onMenuDeleteMissed() {
        // Same reset as delete-all, because removing missed calls can merge or remove groups.
        mExpandedPosition = -1

        mCompositeDisposable.add(mCallLogApi.delete(CallType.MISSED).subscribe())
    }

    @SuppressLint("RxSubscribeOnError")
    fun onMenuDeleteConference() {
        mExpandedPosition = -1

        mCompositeDisposable.add(mCallLogApi.delete(CallType.CONFERENCE).subscribe())
    }

    /**
     * Prefers the group's display name. If that is empty, or the position is not a group, the
     * formatted number is used, which is "" for a null group.
     */
    fun getContextMenuTitle(position: Int): String? {
        val group = getGroupItemAt(position)
        return if (group?.displayName.isNullOrEmpty()) {
            getNumberFormattedForScreen(group)
        } else {
            group?.displayName
        }
    }

    @SuppressLint("RxSubscribeOnError")
    fun onMenuDelete(position: Int) {
        // Only the expanded group's own row matches here, so deleting any other group keeps the
        // current expansion index.
        if (position == mExpandedPosition) {
            mExpandedPosition = -1
        }

        val group = getGroupItemAt(position) ?: return

        // Every detail item of the group is deleted, so the whole run of calls to this number
        // disappears at once.
        val detailItems = group.items

        val detailEntities: MutableList<CallLogEntity> = ArrayList(detailItems.size)

        for (detailItem in detailItems) {
            // Only the id is filled in. The item id is the entity id turned into a string in
            // buildContent, so toLong recovers it.
            val detailEntity = CallLogEntity()
            detailEntity.id = detailItem.id.toLong()
            detailEntities.add(detailEntity)
        }

        mCompositeDisposable.add(mCallLogApi.delete(*detailEntities.toTypedArray()).subscribe())
    }

    fun onMenuDeleteCallRecord(position: Int) {
        // Only asks for confirmation; the view later calls onDeleteCallRecordConfirmed with the
        // same position.
        firePresenterEvent(Events.SHOW_DELETE_CALL_RECORD_CONFIRMATION, position, 0)
    }

    fun onMenuCall(position: Int) {
        callNumber(getGroupItemAt(position), CallAction.AudioCall)

        // Reported even when the position is not a group or the call fails validation.
        BIAnalytics.get().reportUIClick("dial-from-CallLog-listing")
    }

    /**
     * Returns null when the position is not a group, and Unit once callNumber has run.
     */
    fun onMenuPrefixCall(position: Int): Unit? {
        return callNumber(getGroupItemAt(position), CallAction.PrefixCall)
    }

    /**
     * Picks the sending account in three steps. The primary account comes first. For a local
     * contact, the group's own account replaces it if it exists and allows SMS. A registered
     * SmsApi account overrides both whenever the SMS API feature is on.
     */
    fun onMenuSendSms(position: Int) {
        val group = getGroupItemAt(position) ?: return

        var accountForSending = mControllers.accounts.primaryAccount

        if (isLocalContactId(group.contactId)) {
            accountForSending = mControllers.accounts.getAccount(group.accountNickname)
            if (accountForSending == null || !accountForSending.getBool(EAccountSetting.IsSMS)) {
                accountForSending = mControllers.accounts.primaryAccount
            }
        }

        val smsApiAccountsRegistered = mControllers.accounts.getAccounts(IAccountsFilter { it.type == EAccountType.SmsApi && it.isRegistered })
        if (mControllers.settings.getBool(ESetting.FeatureSMSApi)) {
            if (smsApiAccountsRegistered.isNotEmpty()) {
                accountForSending = smsApiAccountsRegistered[0]
            }
        }

        // The final account must be registered and have IsSMS set; otherwise the user gets a toast
        // and no conversation opens.
        if (accountForSending == null
            || !accountForSending.isRegistered
            || !accountForSending.getBool(EAccountSetting.IsSMS)) {
            firePresenterEvent(Events.SHOW_MESSAGE_LONG, getString(R.string.tNoBuddiesToastAccountsSMS))
            return
        }

        val accountNickname = accountForSending.getStr(EAccountSetting.Nickname)
        var number = group.number

        if (accountForSending.type === EAccountType.SmsApi) {
            number = DialPlanHelper.applyDialPlan(number, accountForSending)
            if (!number.contains("@")) {
                number += "@" + accountForSending.getStr(EAccountSetting.Domain)
            }
        }

        val numbers = ArrayList<String>().apply { add(number) }

        // The conversation type depends only on the account type; the view reads it under
        // CONVERSATION_TYPE.
        val conversationType =
            if (accountForSending.type === EAccountType.SmsApi) {
                4
            } else {
                3
            }

        // Bundle(3) only sizes the bundle for the three keys put below.
        firePresenterEvent(Events.SHOW_CONVERSATION,
            Bundle(3).apply {
                putString("KEY_ACCOUNT", accountNickname)
                putInt("CONVERSATION_TYPE", conversationType)
                putStringArrayList("SMS_NUMBERS", numbers)
            })
    }

    fun onMenuConferenceCall(position: Int) {
        val group = getGroupItemAt(position) ?: return
        val number = group.number

        // If a conference is already running for this same link, the existing call UI is brought
        // back instead of opening the link again.
        if (mControllers.collaboration.hasConferenceCall()
            && mControllers.collaboration.equalsVccsLink(number)) {
            // The !! throws if the service instance is not available.
            BriaVoipService.get()!!.showCallUi("COLLABORATION_CALL_ORIGIN");
        } else {
            // Any other case opens the conference number, which serves as a link, in a web view.
            firePresenterEvent(Events.SHOW_WEB_VIEW, number)
        }
    }

    fun onMenuHostedConferenceCall(position: Int) {
        // A moderator already has a hosted session, so only the call UI is shown; everyone else
        // starts a new hosted collaboration with no link.
        if (ParticipantManager.isCurrentUserModerator()) {
            BriaVoipService.get()!!.showCallUi("COLLABORATION_CALL_ORIGIN")
        } else {
            mControllers.collaboration.startCollaboration(null)
        }
    }

    fun onHostedConferenceCallConfirmed(position: Int): Boolean {
        // Returns whatever startCollaboration reports; the position is not used.
        return mControllers.collaboration.startCollaboration(null)
    }

    fun onConferenceCallConfirmed(position: Int): Boolean {
        // Joins the conference at the group's number, parsed as a Uri.
        return mControllers.collaboration.startCollaboration(Uri.parse(getGroupItemAt(position)?.number))
    }

    fun onMenuSendIm(position: Int) {
        val group = getGroupItemAt(position) ?: return

        // Returns silently when the group is not linked to a local contact, matching
        // isMenuSendImEnabled.
        if (!isLocalContactId(group.contactId)) {
            return
        }

        var accountForSending = mControllers.accounts.getAccount(group.accountNickname)
        // If the group's account is missing or unregistered, the first active IM account for the
        // group's domain is tried instead.
        if (accountForSending == null || !accountForSending.isRegistered) {
            val allAccounts = mControllers.accounts.getActiveImAccountsForDomain(group.accountDomain)
            if (allAccounts.isNotEmpty()) {
                accountForSending = allAccounts[0]
            }
        }

        if (accountForSending == null
            || !accountForSending.isRegistered
            || !accountForSending.getBool(EAccountSetting.IsIMPresence)) {
            firePresenterEvent(Events.SHOW_MESSAGE_LONG, getString(R.string.tNoBuddiesToastAccountsIM))
            return
        }

        var number = group.number

        // A bare number gets the sending account's domain so that the buddy key is built from a
        // full user@domain address.
        if (!number.contains("@")) {
            number += "@" + accountForSending.getStr(EAccountSetting.Domain)
        }

        // The key is built from the account type, the local user's own address on that account,
        // and the remote address.
        val buddyKey = BuddyKeyUtils.getNewBuddyKey(accountForSending.type, ImpsUtils.getUserAtDomainForAccount(accountForSending), number)
        val buddyKeyList = ArrayList<String>().apply { add(buddyKey) }
        // Chosen by account type only; the view reads it under CONVERSATION_TYPE.
        val conversationType =
            if (accountForSending.type === EAccountType.Xmpp) {
                1
            } else {
                2
            }

        firePresenterEvent(Events.SHOW_CONVERSATION,
            Bundle(2).apply {
                putStringArrayList("BUDDY_IDS", buddyKeyList)
                putSerializable("CONVERSATION_TYPE", conversationType)
            })
    }

    fun onMenuAddContact(position: Int) {
        val group = getGroupItemAt(position) ?: return

        // Uses the same number form as isMenuAddContactEnabled, so the saved number matches the
        // one that was checked.
        val number = getNumberForContacts(group)
        val phoneType = getPhoneTypeForContacts(number)

        val firstName = if (group.displayName?.isNotEmpty() == true) {
            group.remoteName
        } else {
            group.displayName
        }

        firePresenterEvent(Events.SHOW_CONTACT_EDIT,
            Bundle(5).apply {
                putSerializable("SCREEN_ACTION", "ACTION_ADD")
                putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.CONTACTS)
                putString("CONTACT_PHONE_NUMBER", number)
                putInt("PHONE_TYPE", phoneType)
                putString("FIRST_NAME", firstName)
            })
    }

    fun onMenuViewContact(position: Int) {
        val group = getGroupItemAt(position) ?: return

        var contactId = group.contactId
        // This reserved id sends the user to an XMPP buddy found by phone number; if no buddy
        // matches, nothing is shown.
        if (contactId == "-5") {
            val buddy = mControllers.buddy.getXmppBuddyByPhoneNumber(group.number) ?: return

            firePresenterEvent(Events.SHOW_BUDDY_DETAILS,
                Bundle(1).apply {
                    putString("KEY_BUDDY_ID", ImpsUtils.getBuddyKey(buddy))
                })
        } else {
            // Under Genband, a non-local id with an external id is mapped through the Genband
            // contact to its converted contact id. If no such contact is found, the stored id is
            // passed on unchanged.
            if (mControllers.settings.getBool(ESetting.FeatureGenband) && !isLocalContactId(group.contactId) && !TextUtils.isEmpty(group.externalId)) {
                val contactGroup = mControllers.genbandContact.getContactByNickname(group.externalId, group.accountNickname)
                if (contactGroup != null) {
                    contactId = GenbandContactDataConversion.getFriendsContact(contactGroup).id
                }
            }

            firePresenterEvent(Events.SHOW_CONTACT_DETAILS,
                Bundle(2).apply {
                    putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.CONTACTS)
                    putString("CONTACT_ID", contactId)
                })
        }
    }

    fun onMenuUpdateContact(position: Int) {
        // The picked contact comes back through onContactForUpdateSelected with this same
        // position.
        firePresenterEvent(Events.SHOW_CONTACT_PICKER, position, 0)
    }

    fun onMenuTransferCall(position: Int) {
        val group = getGroupItemAt(position) ?: return

        // Does nothing unless exactly one call is active; that call is the one transferred.
        if (mControllers.phone.getCallCount() == 1) {
            val data = mControllers.phone.callListCopy.get(0)
            if (data.isTransferPossible) {
                // The target gets a domain through getNumberWithDomain, and the group's account
                // nickname is passed along.
                mControllers.phone.transfer(data.callId, getNumberWithDomain(group), group.accountNickname, false)
            } else {
                firePresenterEvent(Events.SHOW_MESSAGE_LONG, getString(R.string.tPhoneTabTransferNotPossible))
            }
        }
    }

    fun onMenuVideoCall(position: Int): Unit? {
        return callNumber(getGroupItemAt(position), CallAction.VideoCall)
    }

    /*----------------------------------------------------------------------------------------------------*/
    /* other functions */
    /*----------------------------------------------------------------------------------------------------*/
    fun onItemClicked(position: Int) {
        // Clicks on detail rows are ignored; only group rows expand or collapse.
        if (isGroup(position)) {
            toggleGroup(position)
        }
    }

    /**
     * Conference groups join or open the conference, asking for confirmation when another
     * conference is already running. Other groups either call at once or open a picker of
     * phone-number actions.
     */
    fun onItemCallButtonClicked(position: Int) {
        val group = getGroupItemAt(position) ?: return

        if (isConference(group)) {
            // Hosted entries start a new hosted collaboration with no link; plain conference
            // entries open their number as a web view.
            if (group.hostedCollab) {
                if (mControllers.collaboration.hasConferenceCall()) {
                    firePresenterEvent(Events.SHOW_HOSTED_CONFERENCE_CALL_CONFIRMATION)
                } else {
                    mControllers.collaboration.startCollaboration(null)
                }
            } else {
                if (mControllers.collaboration.hasConferenceCall()) {
                    firePresenterEvent(Events.SHOW_CONFERENCE_CALL_CONFIRMATION, position, 0)
                } else {
                    firePresenterEvent(Events.SHOW_WEB_VIEW, group.number)
                }
            }
        } else {
            // Single-touch calling dials at once only when no callback, video or prefix choice
            // would apply; otherwise the picker is shown so the user can choose.
            if (mControllers.settings.getBool(ESetting.SingleTouchtoCall)) {
                if (!mControllers.phone.isCallbackEnabled
                    && !isMenuVideoCallEnabled(position)
                    && !isMenuPrefixCallEnabled(position)) {
                    callNumber(group, CallAction.AudioCall)
                    return
                }
            }

            val account = mControllers.accounts.primaryAccount

            // Blocks the caller until the lookup ends. An empty result leaves contact null, so the
            // bundle gets null type and name.
            val contact = mContactsApi.contact.byId(group.contactId).withAllData().asMaybe().blockingGet()

            // Uses the contact's own entry for this number when one matches exactly, so the picker
            // shows its subtype; otherwise a bare entry is built from the group number.
            val phoneNumber = contact?.allPhoneNumbers?.firstOrNull { equalNumbers(it.number, group.number) }
                    ?: PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, -1, group.number)

            firePresenterEvent(Events.SHOW_PHONE_NUMBER_ACTION_PICKER,
                Bundle(4).apply {
                    // -1 is sent when there is no primary account.
                    putInt("KEY_SELECTED_ACCOUNT", account?.id ?: -1)
                    putSerializable("KEY_CONTACT_TYPE", contact?.type)
                    putString("KEY_CONTACT_NAME", contact?.displayName)
                    putParcelable("KEY_PHONE_NUMBER", phoneNumber)
                })
        }
    }

    fun onItemContactButtonClicked(position: Int) {
        val group = getGroupItemAt(position) ?: return

        // Any non-empty id goes to view, including the reserved non-local ids that
        // onMenuViewContact handles itself.
        if (!group.contactId.isNullOrEmpty()) {
            onMenuViewContact(position)
        } else {
            onMenuAddContact(position)
        }
    }

    /**
     * Called after the contact picker. It opens the editor on the chosen contact, pre-filled with
     * the group's number in the same form used when adding.
     */
    fun onContactForUpdateSelected(contactId: String, position: Int) {
        val group = getGroupItemAt(position) ?: return

        val number = getNumberForContacts(group)
        val phoneType = getPhoneTypeForContacts(number)

        firePresenterEvent(Events.SHOW_CONTACT_EDIT,
            Bundle(4).apply {
                putSerializable("SCREEN_ACTION", "ACTION_EDIT")
                putString("CONTACT_ID", contactId)
                putString("CONTACT_PHONE_NUMBER", number)
                putInt("PHONE_TYPE", phoneType)
            })
    }

    @SuppressLint("RxLeakedSubscription")
    fun onDeleteCallRecordConfirmed(position: Int) {
        // Uses getItemAt rather than getGroupItemAt, so only a detail row (CallLogContentItem) at
        // this position does anything; group rows are ignored.
        val model = getItemAt(position) ?: return

        if (model is CallLogContentItem) {
            // The file is removed first; if that fails, the database entry is left as is so it
            // still points at the recording.
            if (!RecordingUtils.deleteFile(context, model.recordPath)) {
                firePresenterEvent(Events.SHOW_MESSAGE_LONG, getString(R.string.tFailedToDeleteRecording))
                return
            }

            // Reloads the entity, blocking until it arrives, and clears its record path. The put
            // then leads to a call-log emission, which rebuilds the row without its recording.
            mCallLogApi.get(model.id.toLong()).blockingFirst().apply {
                recordPath = ""
            }.also {
                mCallLogApi.put(it).subscribe(
                    {},
                    {
                        Log.w("CallLogListPresenter", "PUT entity to DB error", it)
                    })
            }
        }
    }

    /*----------------------------------------------------------------------------------------------------*/
    /* private section */
    /*----------------------------------------------------------------------------------------------------*/
    private fun onCallLogDataChanged(newEntityList: List<CallLogEntity>) {
        // Must run before the clear: buildGroupedList reads the old mGroupedList and
        // mExpandedPosition to carry the expansion over.
        val newGroupedList = buildGroupedList(newEntityList)
        mGroupedList.clear()
        mGroupedList.addAll(newGroupedList)

        firePresenterEventNow(Events.DATA_SET_CHANGED)

        // The rebuilt group objects are new and have no contact data yet, so every lookup is
        // started again for them.
        restartUpdatingContactInfo()
    }

    private fun onContactsChanged() {
        restartUpdatingContactInfo()
    }

    /**
     * Shows a reminder only when both the name and date keys are present; the two values fill the
     * display string.
     */
    private fun handleCallReminder(reminderBundle: Bundle?) {
        if (reminderBundle != null
            && reminderBundle.containsKey("KEY_CALL_REMINDER_NAME")
            && reminderBundle.containsKey("KEY_CALL_REMINDER_DATE")) {
            val reminderDispayText = getString(R.string.tCallReminderDisplayText,
                reminderBundle.getString("KEY_CALL_REMINDER_NAME"),
                reminderBundle.getString("KEY_CALL_REMINDER_DATE"))
            firePresenterEvent(Events.SHOW_CALL_REMINDER, reminderDispayText)
        }
    }

    /**
     * Groups runs of consecutive entries that have exactly equal numbers, in the order the
     * entities arrive. For example, numbers A, A, B, A give three groups: A with 2 items (id "0"),
     * B (id "1") and A with 1 item (id "2").
     */
    private fun buildGroupedList(entityList: List<CallLogEntity>): List<CallLogItemModel> {
        val groupedList = ArrayList<CallLogItemModel>()

        var currentGroup: CallLogGroupItem? = null
        var uniqueIndex = 0

        var prevEntity: CallLogEntity? = null

        for (entity in entityList) {
            if (currentGroup != null
                && prevEntity != null
                && equalNumbers(prevEntity.number, entity.number)) {
                currentGroup!!.items.add(buildContent(context, entity))

                // Only the first four call types of a group are kept, while every entity still
                // becomes a detail item.
                if (currentGroup!!.callTypes.size < 4) {
                    currentGroup!!.callTypes.add(entity.callType)
                }
            } else {
                // Group ids are sequential indexes within this build, so the same id can refer to
                // a different number after entries are added or removed.
                currentGroup = buildGroup(uniqueIndex++, entity)
                groupedList.add(currentGroup!!)
            }

            prevEntity = entity
        }

        // restore state for expanded group
        val expandedGroupModel = mGroupedList.getOrNull(mExpandedPosition)
        if (expandedGroupModel != null) {
            if (groupedList.isNotEmpty()) {
                // Looks up the old expanded group object in the new list; indexOf depends on how
                // CallLogGroupItem defines equality.
                val expandedGroupPosition = groupedList.indexOf(expandedGroupModel)
                if (expandedGroupPosition == -1) {
                    // If the old group is gone and it was the top row, the new first group is
                    // expanded instead; an expansion anywhere else is dropped.
                    if (mExpandedPosition == 0) {
                        (groupedList.first() as CallLogGroupItem).apply {
                            isExpanded = true
                        }.also {
                            groupedList.addAll(1, it.items)
                        }
                    } else {
                        mExpandedPosition = -1
                    }
                } else {
                    mExpandedPosition = expandedGroupPosition

                    // The detail rows inserted are those of the previous group object, placed
                    // right after its new position.
                    groupedList.addAll(mExpandedPosition + 1, (expandedGroupModel as CallLogGroupItem).items)
                }
            }
        }

        return groupedList
    }

    /**
     * Seeds the group from its first entity: identity, number, names, account and the first call
     * type and detail item.
     */
    private fun buildGroup(id: Int, callLogEntity: CallLogEntity): CallLogGroupItem {
        val uniqueId = id.toString()
        return CallLogGroupItem(
                id = uniqueId,
                contactId = callLogEntity.contactId,
                number = callLogEntity.number,
                numberType = callLogEntity.numberType,
                displayName = getGroupDisplayName(callLogEntity),
                date = callLogEntity.date,
                remoteName = callLogEntity.remoteName,
                remoteDomain = callLogEntity.remoteDomain,
                accountNickname = callLogEntity.accountNickname,
                hostedCollab = callLogEntity.hostedCollab
        ).apply {
            callTypes.add(callLogEntity.callType)
            items.add(buildContent(context, callLogEntity))
        }
    }

    private fun buildContent(context: Context, callLogEntity: CallLogEntity): CallLogContentItem {
        // The flag passed after the duration is true for every call type except missed, and the
        // next one is true when a recording path exists.
        return CallLogContentItem(callLogEntity.id.toString(),
            callLogEntity.callType,
            formatCallInfo(callLogEntity),
            formatCallDate(callLogEntity),
            formatCallDuration(context, callLogEntity.durationSeconds),
            callLogEntity.callType !== CallType.MISSED,
            callLogEntity.recordPath.isNotEmpty(),
            formatRecordInfo(callLogEntity),
            callLogEntity.recordPath)
    }

    /**
     * Collapses the current expansion first, then expands the clicked group unless it is the one
     * that was just collapsed.
     */
    private fun toggleGroup(position: Int) {
        var position = position
        val expandedItem = getItemAt(mExpandedPosition)

        synchronized(mGroupedList) {
            if (expandedItem is CallLogGroupItem) {
                expandedItem.apply {
                    isExpanded = false
                }.also {
                    mGroupedList.removeAll(it.items)
                }

                firePresenterEvent(Events.DATA_SET_COLLAPSED, Pair(mExpandedPosition + 1, expandedItem.items.size))

                // Rows below the collapsed group move up by its item count. For example, with the
                // group at 2 expanded over 3 items, a click at 7 refers to the group now at 4.
                if (position > mExpandedPosition) {
                    position = position - expandedItem.items.size
                }
            }

            val groupModel = getItemAt(position)
            // Clicking the already expanded group leaves everything collapsed.
            if (mExpandedPosition == position) {
                mExpandedPosition = -1
            } else if (groupModel is CallLogGroupItem && !groupModel.isExpanded) {
                mExpandedPosition = position

                groupModel.apply { isExpanded = true }.also {
                    mGroupedList.addAll(mExpandedPosition + 1, it.items)
                }

                // The Pair gives the first inserted index and the count, matching the collapse
                // event's format.
                firePresenterEvent(Events.DATA_SET_EXPANDED, Pair(mExpandedPosition + 1, groupModel.items.size))
            }
        }
    }

    /**
     * Drops all pending lookups, then starts one per group. Each lookup tries the stored contact
     * id and, if that finds nothing, the number. Results change the group object in place and
     * report its row index, captured when the lookup was started.
     */
    private fun restartUpdatingContactInfo() {
        stopUpdatingContactInfo()

        synchronized(mGroupedList) {
            mGroupedList.forEachIndexed { index, baseItem ->
                (baseItem as? CallLogGroupItem)?.let { groupItem ->
                    val contactNumber = getNumberForContacts(groupItem)

                    val getContactObservable = mContactsApi.contact.byId(groupItem.contactId).withAllData().asMaybe()
                            .switchIfEmpty(
                                    mContactsApi.contact.byNumber(contactNumber).withAllData().asMaybe())

                    mUpdateContactInfoDisposable.add(getContactObservable.subscribe(
                        {
                            groupItem.contactId = it.id
                            groupItem.displayName = it.displayName ?: groupItem.displayName
                            // The photo is loaded with a blocking call inside the success
                            // callback.
                            groupItem.contactPhoto = it.getPhotoAsMaybe(context).blockingGet()
                            // Keeps the previous number type when the contact has no number
                            // exactly equal to the lookup number.
                            groupItem.numberType = it.allPhoneNumbers.firstOrNull {
                                        equalNumbers(it.number, contactNumber)
                                    }?.getSubTypeString(context) ?: groupItem.numberType
                            groupItem.contactPresence = it.presence?.status?.getIcon(context)
                            groupItem.isContactPresenceVisible = groupItem.contactPresence != null
                            groupItem.externalId = it.buddyKey ?: ""

                            firePresenterEvent(Events.DATA_SET_UPDATED, index, 0)
                        },
                        {
                            Log.e("CallLogListPresenter", "Contacts error", it)
                        },
                        {
                            // Reached only when both the id lookup and the number lookup come back
                            // empty. If the group was linked before, it is reset to the values
                            // taken from its call-log entity.
                            if (groupItem.contactId.isNotEmpty()) {
                                mCallLogApi.get(groupItem.entityId).blockingFirst().apply {
                                    groupItem.contactId = ""
                                    groupItem.displayName = getGroupDisplayName(this)
                                    groupItem.contactPhoto = null
                                    groupItem.numberType = ""
                                    groupItem.contactPresence = null
                                    groupItem.isContactPresenceVisible = groupItem.contactPresence != null
                                    groupItem.externalId = ""
                                }

                                firePresenterEvent(Events.DATA_SET_UPDATED, index, 0)
                            }
                        }))
                }
            }
        }
    }

    private fun stopUpdatingContactInfo() {
        clear(mUpdateContactInfoDisposable)
    }

    internal fun getGroupDisplayName(callLogEntity: CallLogEntity): String {
        // Falls back to the raw number when the entity has no display name.
        return if (callLogEntity.displayName.isNullOrEmpty() == true) {
            callLogEntity.number
        } else {
            callLogEntity.displayName
        }
    }

    internal fun equalNumbers(number1: String?, number2: String?): Boolean {
        // Exact, null-safe string equality: two nulls are equal, and "+15551234" differs from
        // "5551234", so formatting variants form separate groups.
        return TextUtils.equals(number1, number2)
    }

    // refreshes the list on every minute tick
    private val mTimeTickReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            // Only active between onSubscribe and onUnsubscribe, when the receiver is registered.
            firePresenterEvent(Events.DATA_SET_CHANGED)
        }
    }

    private fun formatCallDate(callLogEntity: CallLogEntity): String {
        // Formatted once, when the list is built; a later locale change shows only after the next
        // rebuild.
        return DateUtils.formatDateTime(context, callLogEntity.date,
            DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_WEEKDAY)
    }

    /**
     * Splits seconds into minutes and remainder, for example 125 gives "2 minutes" plus "5
     * seconds" strings. Values of 0 and 1 take the singular resource, and the minutes part is left
     * out when under 60 seconds.
     */
    private fun formatCallDuration(context: Context, elapsedSeconds: Int): String {
        val minutes = elapsedSeconds / 60
        val seconds = elapsedSeconds % 60

        val minutes_str = context.getString(if (minutes <= 1) R.string.logMinuteSingle else R.string.logMinutePlural, minutes)
        var dur_str = context.getString(if (seconds <= 1) R.string.logSecondSingle else R.string.logSecondPlural, seconds)

        if (minutes > 0) {
            dur_str = minutes_str + " " + dur_str
        }

        return dur_str
    }

    private fun formatCallInfo(callLogEntity: CallLogEntity): String {
        // Written as an exhaustive when over CallType, so adding a call type needs a new branch
        // here to compile.
        return when (callLogEntity.callType) {
            CallType.INCOMING -> getString(R.string.comm_log_incoming_call)
            CallType.OUTGOING -> getString(R.string.comm_log_outgoing_call)
            CallType.MISSED -> getString(R.string.comm_log_missed_call)
            CallType.VOICE_MAIL -> getString(R.string.tVoiceMail)
            CallType.CONFERENCE -> getString(R.string.comm_log_vccs_call)
        }
    }

    private fun formatRecordInfo(callLogEntity: CallLogEntity): String {
        val duration = formatRecordDuration(callLogEntity)
        // Appends the duration in parentheses only when it could be read; otherwise just the
        // stored path is shown.
        return if (duration.isEmpty()) {
            callLogEntity.recordPath
        } else {
            "${callLogEntity.recordPath} ($duration)"
        }
    }

    /**
     * Reads the recording's length from its file metadata. Missing metadata counts as 0 and gives
     * "0:0". Any exception, such as an unreadable file, gives "", as does an empty path.
     */
    private fun formatRecordDuration(callLogEntity: CallLogEntity): String {
        if (callLogEntity.recordPath.isNotEmpty()) {
            try {
                val path = RecordingUtils.getAbsolutePath(context, callLogEntity.recordPath)

                val mediaMetadataRetriever = MediaMetadataRetriever()

                val durationMs = try {
                    mediaMetadataRetriever.setDataSource(path)
                    mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toInt() ?: 0
                } finally {
                    // Released in finally so the retriever is freed even when setDataSource
                    // throws.
                    mediaMetadataRetriever.release()
                }

                val duration = durationMs / 1000

                // Seconds are not zero-padded: 125000 ms gives 125 s, shown as "2:5".
                return "${duration / 60}:${duration % 60}"
            } catch (ignored: Exception) {
            }
        }

        return ""
    }

    private fun getGroupItemAt(position: Int): CallLogGroupItem? {
        // Null for detail rows as well as for out-of-range positions.
        return getItemAt(position) as? CallLogGroupItem
    }

    private fun isGroup(position: Int): Boolean {
        return getItemAt(position)?.isGroup() == true
    }

    private fun isAnonymous(group: CallLogGroupItem?): Boolean {
        // Matches either the validator's anonymous form or the literal word, ignoring case.
        return Validator.isAnonymousAddress(group?.number) || "anonymous".equals(group?.number, ignoreCase = true)
    }

    private fun isConference(group: CallLogGroupItem?): Boolean {
        // Decided by the group's first call type only. buildGroup always adds one, so get(0) does
        // not fail for built groups.
        return group?.callTypes?.get(0) === CallType.CONFERENCE
    }

    /**
     * Treats empty ids and the listed reserved values as not belonging to a local contact.
     */
    private fun isLocalContactId(contactId: String?): Boolean {
        return contactId?.isNotEmpty() == true
                && contactId != "-3"
                && contactId != "-4"
                && contactId != "-5"
                && contactId != "-6"
    }

    private fun isContactExists(group: CallLogGroupItem): Boolean {
        return isLocalContactId(group.contactId)
    }

    private fun callNumber(group: CallLogGroupItem?, callAction: CallAction): Unit? {
        return group?.let {
            // Returns null without calling when the position was not a group.
            callNumber(group.number, group.displayName, group.accountNickname, callAction)
        }
    }

    private fun callNumber(number: String, displayName: String?, accountNickname: String?, callAction: CallAction) {
        // Rejects numbers that are neither a valid user name nor a valid phone number, with a
        // toast before any call is tried.
        if (!Validator.isValidUserName(number) && !Validator.isValidPhoneNumber(number)) {
            firePresenterEvent(Events.SHOW_MESSAGE_LONG, getString(R.string.tDialNumberIncorrect1))
            return
        }

        val called = when (callAction) {
            CallAction.AudioCall -> mControllers.phone.call(number, accountNickname, displayName, CallData.ECallType.Generic)
            CallAction.PrefixCall -> mControllers.phone.prefixCall(number, accountNickname, displayName)
            CallAction.VideoCall -> mControllers.phone.callVideo(number, accountNickname, displayName)
        }

        // On failure the controller's last error, if it has one, is shown to the user.
        if (!called) {
            mControllers.phone.lastError?.let {
                firePresenterEvent(Events.SHOW_MESSAGE_LONG, it.description)
            }
        }
    }

    private fun getNumberWithDomain(group: CallLogGroupItem): String {
        // The remote domain is used when recorded; otherwise the account's domain is used.
        val domain = if (group.remoteDomain.isNullOrEmpty()) {
            group.accountDomain
        } else {
            group.remoteDomain
        }

        return ImpsUtils.getAddressWithDomain(group.number, domain)
    }

    private fun getNumberWithoutDomain(group: CallLogGroupItem): String {
        return ImpsUtils.removeDomainFromAddress(group.number);
    }

    private fun getNumberFormattedForScreen(group: CallLogGroupItem?): String {
        group ?: return ""

        // ShowUriDomain shows the full address. Otherwise the domain is stripped and the phone
        // controller formats the rest, and the Metaswitch formatting is applied last in either
        // case.
        var formattedNumber = if (mControllers.settings.getBool(ESetting.ShowUriDomain)) {
            getNumberWithDomain(group)
        } else {
            mControllers.phone.getFormattedNumber(getNumberWithoutDomain(group), false)
        }

        if (mIsMetaswitchBrand) {
            formattedNumber = Validator.getMetaswitchFormattedNumber(formattedNumber)
        }

        return formattedNumber
    }

    private fun getNumberForContacts(group: CallLogGroupItem): String {
        // The setting decides whether contacts get the bare number or the full address with a
        // domain.
        return if (mControllers.settings.getBool(ESetting.RemoveFullyQualifiedNameFromContacts)) {
            getNumberWithoutDomain(group)
        } else {
            getNumberWithDomain(group)
        }
    }

    private fun getPhoneTypeForContacts(phoneNumber: String): Int {
        // Only non-numeric numbers, with HaveSoftphoneType set, get the first type code;
        // everything else gets the second.
        return if (mControllers.settings.getBool(ESetting.HaveSoftphoneType) && !Validator.isNumeric(phoneNumber)) {
            -999
        } else {
            2
        }
    }

    /**
     * Event types this presenter fires to its view; the view decides how each one is shown.
     */
    enum class Events : IPresenterEventTypeEnum {
        DATA_SET_CHANGED,
        DATA_SET_UPDATED,
        DATA_SET_COLLAPSED,
        DATA_SET_EXPANDED,
        SHOW_MESSAGE_LONG,
        SHOW_CALL_REMINDER,
        SHOW_DELETE_CALL_RECORD_CONFIRMATION,
        SHOW_CONFERENCE_CALL_CONFIRMATION,
        SHOW_HOSTED_CONFERENCE_CALL_CONFIRMATION,
        SHOW_WEB_VIEW,
        SHOW_PHONE_NUMBER_ACTION_PICKER,
        SHOW_CONTACT_PICKER,
        SHOW_CONTACT_EDIT,
        SHOW_CONTACT_DETAILS,
        SHOW_BUDDY_DETAILS,
        SHOW_CONVERSATION;

        override fun getType(): IPresenterEventTypeEnum
            = this
    }

    private enum class CallAction {
        AudioCall,
        PrefixCall,
        VideoCall
    }

}
