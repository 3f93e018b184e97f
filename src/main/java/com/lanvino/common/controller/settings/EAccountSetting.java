/*
 * Each constant ties a SettingType, which makes the value holder, to a default and a scope code
 * that getAccountTypes turns into account types. The key is the constant's name(), so renaming a
 * constant changes where its value is found. AccountTemplate.toJson writes the name and fromJson
 * reads it back with valueOf, which throws on a name that no longer exists.
 * AccountTemplatesProvider then drops every stored template and starts again from generic ones.
 */
package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EAutoAcceptRequestType;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.branding.EIpVersionType;
import com.lanvino.common.controller.settings.branding.ENatTravStrategy;
import com.lanvino.common.controller.settings.branding.ENetworkInterfaceType;
import com.lanvino.common.controller.settings.branding.EPrackMode;
import com.lanvino.common.controller.settings.branding.EPublicPushType;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.branding.ESslTransportType;
import com.lanvino.common.controller.settings.branding.ETscfSocketTransportType;
import com.lanvino.common.controller.settings.branding.ETsmTransportType;
import com.lanvino.common.controller.settings.core.types.ISettingKey;
import com.lanvino.common.controller.settings.core.types.SettingType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Settings of one account: each with its type, its default and the account types it applies to. */
public enum EAccountSetting implements ISettingKey {
	/**
	 * Scope.ALL settings such as this one apply to XMPP accounts as well as to SIP and SMS-API
	 * ones; getAccountTypes leaves XMPP out for a Scope.SIP setting.
	 */
	AccountName(SettingType.STR, "", Scope.ALL),
	AllowIncomingCalls(SettingType.BOOL, true, Scope.SIP),
	AlwaysOfferVideo(SettingType.BOOL, false, Scope.SIP),
	AlwaysRouteViaOutboundProxy(SettingType.BOOL, false, Scope.SIP),
	AuthName(SettingType.STR, "", Scope.SIP),
	AutoAcceptSubscriptionRequests(SettingType.enumOf(EAutoAcceptRequestType.class), EAutoAcceptRequestType.Ask, Scope.ALL),
	BriaPushServiceAccepted(SettingType.BOOL, false, Scope.ALL),
	/**
	 * The three password settings here (this one, Password and RemoteSyncPassword) are typed
	 * SECRET, not STR, so they get a different value holder from plain strings.
	 */
	BwPassword(SettingType.SECRET, "", Scope.SIP),
	BwUserName(SettingType.STR, "", Scope.SIP),
	/**
	 * The four LIST settings (this one, the two certificate key lists and DialPlans) default to
	 * null, not to an empty list.
	 */
	CapabilityList(SettingType.LIST, null, Scope.ALL),
	CertPublicKeysAccepted(SettingType.LIST, null, Scope.ALL),
	CertPublicKeysRequired(SettingType.LIST, null, Scope.ALL),
	ConnectionReuseMobile(SettingType.BOOL, true, Scope.SIP),
	ConnectionReuseWifi(SettingType.BOOL, true, Scope.SIP),
	DialPlans(SettingType.LIST, null, Scope.SIP),
	Disable3gCallAcc(SettingType.BOOL, false, Scope.SIP),
	DisplayName(SettingType.STR, "", Scope.ALL),
	Domain(SettingType.STR, "", Scope.ALL),
	DtmfType(SettingType.enumOf(EDtmfType.class), EDtmfType.RFC, Scope.SIP),
	EnableIMS(SettingType.BOOL, false, Scope.SIP),
	EnableNat64SupportMobile(SettingType.BOOL, false, Scope.SIP),
	EnableNat64SupportWifi(SettingType.BOOL, false, Scope.SIP),
	Enabled(SettingType.BOOL, false, Scope.ALL),
	EnabledBefore(SettingType.BOOL, false, Scope.ALL),
	EncryptAudio(SettingType.enumOf(EEncryptAudio.class), EEncryptAudio.Never, Scope.SIP),
	GenbandAccDisableCallTransfer(SettingType.BOOL, false, Scope.SIP),
	GenbandAccDisableChangeMyStatus(SettingType.BOOL, false, Scope.SIP),
	GenbandAccEnablePersonalAddressBook(SettingType.BOOL, false, Scope.SIP),
	GenbandAccEnablePresenceWatcher(SettingType.BOOL, false, Scope.SIP),
	GenbandAccGrabCallEnabled(SettingType.BOOL, false, Scope.SIP),
	GenbandAccIgnoreSopiCertVerify(SettingType.BOOL, false, Scope.SIP),
	GenbandAccIgnoreWamCertVerify(SettingType.BOOL, false, Scope.SIP),
	GenbandAccMeetMeConferenceSipUri(SettingType.STR, "", Scope.SIP),
	GenbandIMMessageMode(SettingType.STR, "", Scope.SIP),
	GenbandImMessageKey(SettingType.STR, "", Scope.SIP),
	GenbandMobileDataCallingMode(SettingType.STR, "", Scope.SIP),
	GenbandMobileDn(SettingType.STR, "", Scope.SIP),
	GenbandMobileDnProvisioned(SettingType.BOOL, false, Scope.SIP),
	GenbandPresenceListUri(SettingType.STR, "", Scope.SIP),
	GenbandPresenceMode(SettingType.STR, "", Scope.SIP),
	GlobalIP(SettingType.BOOL, false, Scope.SIP),
	GlobalIP3G(SettingType.BOOL, false, Scope.SIP),
	Hardwired(SettingType.BOOL, false, Scope.ALL),
	IMEISecurityCode(SettingType.STR, "", Scope.SIP),
	/**
	 * Unlike the NAT64 and connection-reuse pairs above, the IP version pair is Scope.ALL, so XMPP
	 * accounts have it too.
	 */
	IpVersionTypeMobile(SettingType.enumOf(EIpVersionType.class), EIpVersionType.IPv4, Scope.ALL),
	IpVersionTypeWifi(SettingType.enumOf(EIpVersionType.class), EIpVersionType.IPv4, Scope.ALL),
	IsIMPresence(SettingType.BOOL, true, Scope.ALL),
	IsPushActive(SettingType.BOOL, false, Scope.ALL),
	IsPushRegistrationFailure(SettingType.BOOL, false, Scope.ALL),
	IsSMS(SettingType.BOOL, false, Scope.SIP),
	KeepAlive3G(SettingType.INT, 0, Scope.SIP),
	KeepAliveWifi(SettingType.INT, 0, Scope.SIP),
	MwiSubscription(SettingType.BOOL, true, Scope.SIP),
	MwiWaitingMsg(SettingType.STR, "", Scope.SIP),
	NatEmulation(SettingType.BOOL, false, Scope.SIP),
	/**
	 * This is Scope.SIP, so getAccountTypes gives [Sip, SmsApi].
	 * AccountTemplate.ensureNatTraversalStrategyIsConsistent therefore forces None on an Xmpp
	 * template and leaves a Sip or SmsApi template with its own value.
	 */
	NatTraversalStrategy(SettingType.enumOf(ENatTravStrategy.class), ENatTravStrategy.None, Scope.SIP),
	NewVMCount(SettingType.INT, 0, Scope.SIP),
	Nickname(SettingType.STR, "", Scope.ALL),
	OutProxy(SettingType.STR, "", Scope.SIP),
	PassiveSessionTimer(SettingType.BOOL, false, Scope.SIP),
	Password(SettingType.SECRET, "", Scope.ALL),
	Points(SettingType.INT, 0, Scope.ALL),
	PrackMode(SettingType.enumOf(EPrackMode.class), EPrackMode.Disabled, Scope.SIP),
	PreferredNetworkInterfaceType(SettingType.enumOf(ENetworkInterfaceType.class), ENetworkInterfaceType.Any, Scope.ALL),
	PublicPushAutoSend180(SettingType.BOOL, false, Scope.SIP),
	PublicPushDisableHashToken(SettingType.BOOL, false, Scope.SIP),
	PublicPushDisableOverrideDomain(SettingType.BOOL, false, Scope.SIP),
	PublicPushInsertRInstance(SettingType.BOOL, false, Scope.SIP),
	PublicPushMode(SettingType.enumOf(EPublicPushType.class), EPublicPushType.SingleAlternate, Scope.SIP),
	PushAccountCreated(SettingType.BOOL, false, Scope.ALL),
	PushAccountUUID(SettingType.STR, "", Scope.ALL),
	PushUsesSingleInstance(SettingType.BOOL, false, Scope.ALL),
	RegInterval(SettingType.INT, 3600, Scope.SIP),
	RegIntervalMobile(SettingType.INT, 3600, Scope.SIP),
	/**
	 * False here does not by itself keep an account out of sync. RemoteSyncUtil.remoteSyncEnabled
	 * also accepts an XMPP account with UsePushNotifications when FeatureProvisioning is off, and
	 * in either case ImPresence or FeatureSMSApi must be on.
	 */
	RemoteSyncEnabled(SettingType.BOOL, false, Scope.ALL),
	RemoteSyncPassword(SettingType.SECRET, "", Scope.ALL),
	RemoteSyncServer(SettingType.STR, "", Scope.ALL),
	SSlTransport(SettingType.enumOf(ESslTransportType.class), ESslTransportType.Auto, Scope.ALL),
	SavedVMCount(SettingType.INT, 0, Scope.SIP),
	SeenRegistered(SettingType.BOOL, false, Scope.ALL),
	ServingClusterUrl(SettingType.STR, "", Scope.ALL),
	SingleReg(SettingType.BOOL, false, Scope.SIP),
	SipProxy(SettingType.STR, "", Scope.SIP),
	SipTransport(SettingType.enumOf(ESipTransportType.class), ESipTransportType.UDP, Scope.SIP),
	/**
	 * AccountTemplatesProvider matches templates on this value together with Type.
	 */
	TemplateType(SettingType.enumOf(EAccTemplateType.class), EAccTemplateType.Generic, Scope.ALL),
	TscfMediaRedundancyFactorAcc(SettingType.INT, 0, Scope.SIP),
	TscfMediaTransportAcc(SettingType.enumOf(ETscfSocketTransportType.class), ETscfSocketTransportType.Auto, Scope.SIP),
	TscfMediaUseBalancingAcc(SettingType.BOOL, false, Scope.SIP),
	TscfUseNagleAcc(SettingType.BOOL, false, Scope.SIP),
	TsmSrvAcc(SettingType.STR, "", Scope.SIP),
	TsmTransportAcc(SettingType.enumOf(ETsmTransportType.class), ETsmTransportType.None, Scope.SIP),
	/**
	 * Every AccountTemplate constructor sets this; AccountTemplatesProvider.getAccountTemplate
	 * still treats a null Type as Sip, the same as this default.
	 */
	Type(SettingType.enumOf(EAccountType.class), EAccountType.Sip, Scope.ALL),
	UseMethodParamInReferTo(SettingType.BOOL, false, Scope.SIP),
	UsePushNotifications(SettingType.BOOL, false, Scope.ALL),
	UserName(SettingType.STR, "", Scope.ALL),
	VMNumber(SettingType.STR, "", Scope.SIP),
	VerifyTlsCert(SettingType.BOOL, true, Scope.ALL),
	VideoEnabled(SettingType.BOOL, true, Scope.SIP),
	/**
	 * The five Xmpp settings are the only Scope.XMPP ones, so getAccountTypes gives just [Xmpp]
	 * for them.
	 */
	XmppKeepAliveUsePing(SettingType.BOOL, false, Scope.XMPP),
	XmppKeepalive(SettingType.INT, 0, Scope.XMPP),
	XmppPriority(SettingType.INT, 0, Scope.XMPP),
	XmppPushAccountHandle(SettingType.INT, 0, Scope.XMPP),
	XmppResource(SettingType.STR, "", Scope.XMPP);

	/**
	 * These are plain int codes compared with ==, not bit flags. ALL is 3 only by value, and
	 * getAccountTypes reaches it through its default branch, which would take any other code as
	 * well.
	 */
	private static final class Scope {
		static final int SIP = 1;
		static final int XMPP = 2;
		static final int ALL = 3;
	}

	private final SettingType mType;
	private final Object mDefault;
	/**
	 * Holds one of the Scope codes as an int; it is turned into account types only when
	 * getAccountTypes is called.
	 */
	private final int mAccountTypes;

	/**
	 * The defaults above follow the type: a Boolean for BOOL, an Integer for INT, a String for STR
	 * and SECRET, a constant of the named enum for enumOf, and null for LIST.
	 */
	EAccountSetting(SettingType type, Object defaultValue, int accountTypes) {
		mType = type;
		mDefault = defaultValue;
		mAccountTypes = accountTypes;
	}

	@Override
	public SettingType getType() {
		return mType;
	}

	@Override
	public Object getDefaultValue() {
		return mDefault;
	}

	@Override
	public String getName() {
		// The key is the constant's name, which is also the JSON field name used by
		// AccountTemplate.toJson.
		return name();
	}

	/** SIP-side settings apply to SIP and SMS-API accounts, XMPP-side ones to XMPP accounts. */
	public List<EAccountType> getAccountTypes() {
		// For example, DtmfType has code 1, so the result is [Sip, SmsApi]; Domain has code 3,
		// falls to default and gets every EAccountType value. The lists from Arrays.asList are
		// fixed-size and the singleton list is immutable, so callers cannot add to any of them.
		switch (mAccountTypes) {
			case Scope.SIP: return Arrays.asList(EAccountType.Sip, EAccountType.SmsApi);
			case Scope.XMPP: return Collections.singletonList(EAccountType.Xmpp);
			default: return Arrays.asList(EAccountType.values());
		}
	}
}
