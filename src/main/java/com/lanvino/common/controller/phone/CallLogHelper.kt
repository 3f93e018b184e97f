/*
 * Builds a call log entry from a call's data, or returns null when the newer call log setting is
 * off or the call is marked to skip logging. generateCallLogEntity fills each column through
 * private helpers that read settings, accounts, contacts, the monitored collaboration conference
 * and the recording manager. The contact lookup and the call log id lookup block the calling
 * thread on reactive streams. Building the path has a side effect: it stops an active recording of
 * the call and renames its temporary file.
 */
package com.lanvino.common.controller.phone

import android.content.Context

import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.accounts.Account
import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.lanvino.common.controller.calllog.db.CallType
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.util.Log
import com.lanvino.common.util.RecordingUtils
import com.lanvino.common.util.Utils

import java.util.StringTokenizer

private const val TAG = "CallLogHelper"

class CallLogHelper(private val context: Context, private val controllers: Controllers) {

    fun generateCallLogEntity(callData: CallData): CallLogEntity? {
        if (!controllers.settings.getBool(ESetting.CallLogV2)) {
            Log.d(TAG, "Call Log v2 disabled, old API is used")
            return null
        }

        if (callData.isSuppressLog) {
            Log.d(TAG, "Call Log suppressed")
            return null
        }

        // Computed first because the number type and remote domain are both derived from this
        // value.
        val remoteExtension = getRemoteExtension(callData)
        val account = getAccount(callData)
        val contact = getContact(callData)
        val numberType = getNumberType(contact, remoteExtension)
        val type = getCallType(callData)
        val date = callData.callStartTimestamp
        val durationSeconds = getDurationSeconds(callData)
        val contactId = getContactId(callData, contact)
        val displayName = getDisplayName(callData, contact)
        val provisioningUserNumber = getProvisioningUser()
        val accountNickname = callData.accountNickname
        // When no account matches the call's nickname, user name and domain are stored as empty
        // strings.
        val userName = account?.getStr(EAccountSetting.UserName) ?: ""
        val domain = account?.getStr(EAccountSetting.Domain) ?: ""
        val remoteDomain = getRemoteDomain(callData, remoteExtension)
        val remoteDisplayName = callData.remoteSipDisplayName
        val recordPath = getRecordPath(callData)
        val forwardTo = callData.forwardTo ?: ""
        val isHostedCollab = callData.isHostedCollab

        // Arguments are positional, so their order must match the CallLogEntity constructor.
        return CallLogEntity(
            remoteExtension, numberType, type, date, durationSeconds, contactId, displayName,
            provisioningUserNumber, accountNickname, userName, domain, remoteDomain,
            remoteDisplayName, recordPath, forwardTo, isHostedCollab, true
        )
    }

    /**
     * Counts as a conference only while a collaboration conference is monitored and the call has a
     * non-empty collab URL or is hosted collab.
     */
    private fun isVccsCall(callData: CallData): Boolean {
        return controllers.collaboration.monitoredConference != null
                && (callData.collabUrl.isNullOrEmpty().not() || callData.isHostedCollab)
    }

    private fun isVoiceMail(callData: CallData): Boolean {
        return callData.isVoiceMail(context)
    }

    /**
     * Duration runs from answer to disconnect; an answer timestamp of 0 or a disconnect not after
     * the answer gives 0. The difference is divided by 1000 and truncated, e.g. 2500 gives 2 and
     * 999 gives 0.
     */
    private fun getDurationSeconds(callData: CallData): Int {
        val durationMillis =
            if (callData.callAnswerTimestamp > 0 &&
                callData.callDisconnectTimestamp > callData.callAnswerTimestamp) {
                callData.callDisconnectTimestamp - callData.callAnswerTimestamp
            } else {
                0L
            }

        return (durationMillis / 1000).toInt()
    }

    /**
     * Directory contacts map to "-4", friends to "-3", and any other found contact on a conference
     * call to "-6". With no contact the result is empty, even for a conference call.
     */
    private fun getContactId(callData: CallData, contact: Contact?): String {
        if (contact != null) {
            if (contact.type == Contact.Type.LDAP || contact.type == Contact.Type.GENBAND_DIRECTORY) {
                return "-4"
            }

            if (contact.type == Contact.Type.GENBAND_FRIEND) {
                return "-3"
            }

            if (isVccsCall(callData)) {
                return "-6"
            }
        }

        return contact?.id ?: ""
    }

    /**
     * While any conference is monitored its title wins, whatever the call; otherwise the contact's
     * name, then the remote display name.
     */
    private fun getDisplayName(callData: CallData, contact: Contact?): String {
        val vccs = controllers.collaboration.monitoredConference
        if (vccs != null) {
            val details = vccs.details
            if (details != null) {
                val displayName = details.title
                if (displayName != null) {
                    return displayName
                }
            }
        }

        return contact?.displayName ?: callData.remoteDisplayName
    }

    private fun getNumberType(contact: Contact?, number: String): String {
        // Needs an exact string match, so an extension that has "@domain" appended will not match
        // a stored bare number.
        contact?.allPhoneNumbers?.find { it.number == number }?.let { phoneNumber ->
            val chooseType = phoneNumber.getSubTypeString(context)
            if (chooseType != null) {
                return chooseType
            }
        }

        return ""
    }

    private fun getCallType(callData: CallData): CallType {
        // Direction 0 is logged as outgoing unless it is a conference or voicemail; the conference
        // check comes first.
        return if (callData.direction == 0) {
            when {
                isVccsCall(callData) -> CallType.CONFERENCE
                isVoiceMail(callData) -> CallType.VOICE_MAIL
                else -> CallType.OUTGOING
            }
        } else {
            val durationSeconds = getDurationSeconds(callData)
            // A redirected call counts as incoming even with zero duration.
            var type = if (durationSeconds > 0 || callData.callRedirected) {
                CallType.INCOMING
            } else {
                CallType.MISSED
            }

            // look for status code
            when (callData.statusCode) {
                // A busy status on a cancelled call turns a missed call into incoming.
                486 -> {
                    if (callData.callCancelled) {
                        type = CallType.INCOMING
                    }
                }
                // Undoes the redirect rule: a redirected call with duration 0 and status 495 ends
                // up missed.
                495 -> {
                    if (durationSeconds <= 0) {
                        type = CallType.MISSED
                    }
                }
            }

            // calls with suppressed missed-call state are logged as incoming
            if (callData.isSuppressMissedCall) {
                type = CallType.INCOMING
            }

            type
        }
    }

    private fun getRemoteExtension(callData: CallData): String {
        val isHostedCollab = callData.isHostedCollab

        // A hosted collab call with a URL logs that URL in place of a number.
        if (isHostedCollab && !callData.collabUrl.isNullOrEmpty()) {
            return callData.collabUrl
        }

        val remoteUser = if (controllers.settings.getBool(ESetting.FeatureGenband) &&
            controllers.settings.getBool(ESetting.ShowUriDomain)) {
            callData.remoteUserWithDomain
        } else if (callData.direction == 0) {
            callData.remoteUserNoDialPlanApplied
        } else {
            // For incoming calls the token after the first "@" is taken as the domain and a
            // trailing ">" dropped, e.g. "<sip:100@host>" gives "host".
            if (callData.remoteUri.contains("@")) {
                val tempString = StringTokenizer(callData.remoteUri, "@")
                tempString.nextToken()

                var domain = tempString.nextToken()
                if (domain.endsWith(">")) {
                    domain = domain.substring(0, domain.length - 1)
                }

                val primary = controllers.accounts.getPrimaryAccount()
                if (primary != null) {
                    val primaryDomain = primary.getStr(EAccountSetting.Domain)
                    // The bare user is kept when the domain equals the primary account's domain or
                    // the brand check passes; otherwise "user@domain" is logged, e.g. "100@host".
                    if (primaryDomain.compareTo(domain) == 0 || Utils.Brands.isBrand(context, "Phytter")
                    ) {
                        callData.remoteUser
                    } else {
                        callData.remoteUser + "@" + domain
                    }
                } else {
                    // Without a primary account there is nothing to compare with, so the bare user
                    // is used.
                    callData.remoteUser
                }
            } else {
                callData.remoteUser
            }
        }

        return remoteUser
    }

    /**
     * An empty or null domain in the call data falls back to the domain parsed from the remote
     * extension.
     */
    private fun getRemoteDomain(callData: CallData, remoteExtension: String): String {
        return callData.remoteDomain
            ?.takeIf {it.isNotEmpty()}
            ?: ImpsUtils.getDomainFromAddress(remoteExtension)
    }

    private fun getAccount(callData: CallData): Account? {
        return controllers.accounts.getAccount(callData.accountNickname)
    }

    private fun getContact(callData: CallData): Contact? {
        // For direction 1 the remote display name is not passed to the lookup.
        val remoteDisplayName = if (callData.direction == 1) {
            ""
        } else {
            callData.remoteDisplayName
        }

        var remoteUserForLookup = callData.remoteUserNoDialPlanApplied

        // When the call carries a domain, its port is stripped and it is joined to the number for
        // the lookup.
        if (!callData.remoteDomain.isNullOrEmpty()) {
            val remoteDomain = ImpsUtils.removePortFromDomain(callData.remoteDomain)
            remoteUserForLookup = ImpsUtils.getAddressWithDomain(
                callData.remoteUserNoDialPlanApplied,
                remoteDomain
            )
        }

        // onErrorComplete turns a failed lookup into an empty result, so blockingGet returns null
        // rather than throwing.
        return controllers.contacts.contactsApi
            .contact
            .byNumber(remoteUserForLookup)
            .andDisplayName(remoteDisplayName)
            .asMaybe()
            .onErrorComplete()
            .blockingGet()
    }

    private fun getProvisioningUser(): String {
        // Empty unless the provisioning feature is on.
        return if (controllers.settings.getBool(ESetting.FeatureProvisioning)) {
            controllers.settings.getStr(ESetting.ProvisioningUsername)
        } else {
            ""
        }
    }

    private fun getRecordPath(callData: CallData): String {
        var recordPath = ""
        if (controllers.phone.callRecordingEnabled()) {
            val callId = callData.callId
            // The recording is stopped only if the call is part of an active recording; a failed
            // stop leaves the path empty.
            val stopRecording = controllers.base.sipStackManager.callManager.isPartOfActiveCallRecording(callId) &&
                    controllers.base.sipStackManager.callManager.stopCallRecording(callId)

            if (stopRecording) {
                // the new entry will get the id following the highest existing one
                val logId = (controllers.callLog.api.getAll()
                    .blockingFirst(mutableListOf())
                    .maxByOrNull { it.id }
                    ?.id ?: 0L) + 1

                val newRecPath = RecordingUtils.getFileNameFromCallLogId(logId.toInt())
                val success = RecordingUtils.renameTempFile(context, callId, newRecPath)
                // If the rename fails the entry is stored with an empty path.
                if (success) {
                    recordPath = newRecPath
                }
            }
        }
        return recordPath
    }
}
