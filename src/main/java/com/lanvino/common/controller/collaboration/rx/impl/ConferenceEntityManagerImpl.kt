/*
 * Builds the conference, collaboration-account and subscription-request objects that the
 * collaboration flow needs. It draws them from app settings, optional link data and the SIP
 * accounts held by the accounts controller. Non-blank link values take priority, provisioning
 * settings fill the gaps, and a username is kept only when the group equals the default VCCS
 * group. The display-name and SIP address getters each look up the primary account again on every
 * call, so their results follow whichever account is primary at that moment.
 * createDirectSipAccount decodes a provisioning response into a template and registers it as a new
 * SIP account.
 */
package com.lanvino.common.controller.collaboration.rx.impl

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.content.ContextCompat

import com.lanvino.common.controller.accounts.Account
import com.lanvino.common.controller.accounts.EAccountResult
import com.lanvino.common.controller.accounts.IAccountsCtrlActions
import com.lanvino.common.controller.accounts.IAccountsFilter
import com.lanvino.common.controller.collaboration.account.SimpleVccsAccount
import com.lanvino.common.controller.collaboration.rx.api.ConferenceEntityManager
import com.lanvino.common.controller.collaboration.rx.entities.LinkInfo
import com.lanvino.common.controller.collaboration.rx.entities.SubscriptionRequest
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsCtrlActions
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.branding.EEncryptAudio
import com.lanvino.common.controller.settings.branding.ESipTransportType
import com.lanvino.common.util.Utils
import com.counterpath.sdk.SipAccountApi
import com.counterpath.sdk.pb.Account.AccountSettings

import io.reactivex.Observable

class ConferenceEntityManagerImpl(
        private val context: Context,
        private val settings: ISettingsCtrlActions,
        private val accountsCtrl: IAccountsCtrlActions,
        private val sipAccountApi: SipAccountApi
): ConferenceEntityManager {

    /**
     * With a link, server, port, group and code come from the link and the password is always the
     * provisioning password. The username is the provisioning username only when the link group
     * equals the default group. For example, link group "sales" against default "main" gives "".
     * With a null linkInfo the conference is built from settings instead.
     */
    override fun createConference(linkInfo: LinkInfo?): SimpleVccsConference =
        with(settings) {
            val defaultVccsGroup = getStr(ESetting.VccsGroup)
            val provisioningUsername = getStr(ESetting.ProvisioningUsername)
            val provisioningPassword = getStr(ESetting.ProvisioningPassword)
            val defaultWebsocketUrl = getStr(ESetting.VccsUrl)
            val conferenceFromLink = linkInfo?.run {
                SimpleVccsConference.builder()
                        .setWebSocketURL(webSocketUrl)
                        .setOriginalURL(original)
                        .setServerName(serverName)
                        .setPortNumber(portNumber)
                        .setGroupName(groupName)
                        .setSubscriptionCode(conferenceCode)
                        .setUsername(if (groupName == defaultVccsGroup) provisioningUsername else "")
                        .setPassword(provisioningPassword)
                        .build()
            }
            // The fallback is reached when linkInfo is null, because the run block is then
            // skipped.
            conferenceFromLink ?: ConferenceFromSettings(defaultVccsGroup, provisioningUsername, provisioningPassword, defaultWebsocketUrl)()
        }

    /**
     * Holds setting values read by the caller. invoke uses the default URL as both the original
     * and the WebSocket URL, and sets no server, port or subscription code.
     */
    private inner class ConferenceFromSettings(
            private val defaultVccsGroup: String,
            private val provisioningUsername: String,
            private val provisioningPassword: String,
            private val defaultWebsocketUrl: String) {

        operator fun invoke(): SimpleVccsConference {
            return with(SimpleVccsConference.builder()) {
                setGroupName(defaultVccsGroup)
                setUsername(provisioningUsername)
                setPassword(provisioningPassword)
                setOriginalURL(defaultWebsocketUrl)
                setWebSocketURL(defaultWebsocketUrl)
                build()
            }
        }
    }

    /**
     * Each conference field is used only if it is non-blank; a null conference counts as all
     * blank. Otherwise the setting is used. A blank group becomes the default group, so its
     * username is kept. A group such as "other" yields an empty user.
     */
    override fun createCollabAccount(conference: SimpleVccsConference?): SimpleVccsAccount {
        with(settings) {
            val defaultVccsGroup = getStr(ESetting.VccsGroup)
            val provisioningUsername = getStr(ESetting.ProvisioningUsername)
            val provisioningPassword = getStr(ESetting.ProvisioningPassword)
            val defaultWebsocketUrl = getStr(ESetting.VccsUrl)
            val displayName = displayName
            val xmppAddress = xmppUserName
            var resultGroupName = conference?.groupName?:""
            val linkUsername = conference?.username ?: ""
            val linkPassword = conference?.password ?: ""
            val linkWebSocketUrl = conference?.webSocketURL ?: ""
            if (resultGroupName.isBlank()) resultGroupName = defaultVccsGroup
            val resultPassword = if (linkPassword.isBlank()) provisioningPassword else linkPassword
            val resultWebSocketURL = if (linkWebSocketUrl.isBlank()) defaultWebsocketUrl else linkWebSocketUrl
            val resultUsername = if (linkUsername.isBlank()) provisioningUsername else linkUsername
            val resultUser = if (resultGroupName == defaultVccsGroup) resultUsername else ""
            return SimpleVccsAccount(resultGroupName, resultUser, resultPassword, displayName, xmppAddress, resultWebSocketURL)
        }
    }

    /**
     * Uses the controller's primary account if there is one, otherwise the first account from the
     * SIP filter. blockingFirst(null) returns null when that list is empty.
     */
    override fun findPrimaryAccount(): Account? = accountsCtrl.primaryAccount ?:
            Observable.fromIterable(accountsCtrl.accountsProvider.getAccounts(IAccountsFilter.SIP))
                    .blockingFirst(null)

    /**
     * Returns null when getAccounts returns null or an empty list.
     */
    override fun getXmppChatAccount(): Account? = accountsCtrl.getAccounts(IAccountsFilter.ENABLED_XMPP)?.firstOrNull()

    /**
     * Produces "user@domain" from the XMPP account's settings, or "" when there is no such
     * account.
     */
    override fun getXmppUserName() = with(xmppChatAccount) {
        this?.run { getStr(EAccountSetting.UserName) + "@" +getStr(EAccountSetting.Domain) } ?:""
    }

    /**
     * A null, empty or whitespace-only display name falls back to sipUsername. With no primary
     * account the result is "".
     */
    override fun getDisplayName() = findPrimaryAccount()?.run {
        with(getStr(EAccountSetting.DisplayName)){
            if(isNullOrEmpty()||trim().isNullOrEmpty()) sipUsername else this
        }
    } ?:""

    /**
     * With neither feature the result is 19. Video counts only when both FeatureVideo and
     * VideoEnabled are on. Video plus screen share gives 19+4+8 = 31, and screen share alone gives
     * 27.
     */
    override fun getCapabilities() = with(settings) {
        val videoAvailable = getBool(ESetting.FeatureVideo) && getBool(ESetting.VideoEnabled)
        val screenshareEnabled = getBool(ESetting.ScreenshareEnabled)
        // Base capability flags; video and screen share each add their own bit
        var result = 16 + 1 + 2
        if (videoAvailable) result += 4
        if (screenshareEnabled) result += 8

        result
    }

    /**
     * Both parts are "" without a primary account, so the address is then "". Otherwise it reads
     * "user@domain".
     */
    override fun getSipAddress(): String = sipUsername + atSipDomain

    override fun getSipUsername(): String = findPrimaryAccount()?.getStr(EAccountSetting.UserName) ?:""

    override fun getAtSipDomain(): String = findPrimaryAccount()?.run {
        "@" + getStr(EAccountSetting.Domain)
    } ?:""

    /**
     * The lint suppression covers the device-id call, because the permission is checked first.
     * Without READ_PHONE_STATE the id is a fixed prefix plus the system serial number.
     */
    @SuppressLint("MissingPermission")
    override fun getAppId(context: Context): String = with(context) {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            "device_id_permission_not_granted_" + Utils.System.getSystemSerialNumber()
        } else {
            Utils.System.getHashedDeviceId(this)
        }
    }

    /**
     * Returns the created account's resultDetails as a String on Success. It returns null when
     * decoding yields no entries or creation does not succeed.
     */
    override fun createDirectSipAccount(directSipProvisioningJson: String): String? {
        val settings = ArrayList<AccountSettings>()
        // decodeProvisioningResponse fills the passed list. Only its first entry is used below.
        sipAccountApi.decodeProvisioningResponse(directSipProvisioningJson, settings)

        val newSettings = if (settings.isNotEmpty()) settings[0] else null
        if (newSettings != null) {
            val primaryAccount = findPrimaryAccount()
            // Starting from the primary account's template makes settings not overwritten below
            // match that account. Otherwise the generic SIP template is used.
            val template = if (primaryAccount != null) {
                AccountTemplate("Direct VCCS Template", this.settings.getAccountTemplate(primaryAccount))
            } else {
                AccountTemplate("Direct VCCS Template", this.settings.getGenericTemplate(EAccountType.Sip))
            }

            val transport = ESipTransportType.mapFromSdkValue(newSettings.sipTransportType)

            // Fixed values: the name "Collab SIP", incoming calls off, and all traffic routed
            // through the decoded outbound proxy.
            template.set(EAccountSetting.AccountName, "Collab SIP")
            template.set(EAccountSetting.AllowIncomingCalls, false)
            template.set(EAccountSetting.UserName, newSettings.username)
            template.set(EAccountSetting.Domain, newSettings.domain)
            template.set(EAccountSetting.Password, newSettings.password)
            template.set(EAccountSetting.SipTransport, transport)
            template.set(EAccountSetting.OutProxy, newSettings.outboundProxy)
            template.set(EAccountSetting.AlwaysRouteViaOutboundProxy, true)

            val publicKeys: Array<String> = newSettings.acceptedCertPublicKeys
            // Accepted keys are set only when some were decoded, so an empty array leaves the
            // template's value in place.
            if (!publicKeys.isEmpty()) {
                template.set(EAccountSetting.CertPublicKeysAccepted, publicKeys.toList())
            }

            // TLS forces audio encryption to Always; other transports keep the template's setting.
            if (transport === ESipTransportType.TLS) {
                template.set(EAccountSetting.EncryptAudio, EEncryptAudio.Always)
            }

            val regResult: EAccountResult = accountsCtrl.createAccount(template)
            if (regResult === EAccountResult.Success) {
                return regResult.resultDetails as String
            }
        }

        return null
    }

    /**
     * Looks the account up by nickname. It returns NotFound when none exists, otherwise whatever
     * removeAccount reports.
     */
    override fun removeSipAccount(accNickName: String): EAccountResult = accountsCtrl.getAccount(accNickName)?.run {
        accountsCtrl.removeAccount(this)
    } ?:EAccountResult.NotFound

    /**
     * The app id, SIP address and capability flags are computed at call time. The device app id is
     * fixed at 2, and pin and language tag are null.
     */
    override fun createSubscriptionRequest(accountId: Int,
                                           bridgeSip: String?,
                                           subscriptionCode: String,
                                           pinCode: String,
                                           participantType: Int): SubscriptionRequest {
        val appId = getAppId(context)
        val sipAddress = getSipAddress()
        val capabilities = getCapabilities()
        val intDeviceAppId = 2
        val pin: String? = null
        val languageTag: String? = null

        return SubscriptionRequest(accountId,  pin, capabilities, appId, pinCode, bridgeSip,
                subscriptionCode,  sipAddress, participantType, intDeviceAppId, languageTag)
    }

    companion object {
        const val DEFAULT_URL_PORT: Int = 8990
    }
}
