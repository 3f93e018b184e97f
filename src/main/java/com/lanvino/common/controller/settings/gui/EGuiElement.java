/*
 * Lists the GUI elements whose visibility can be provisioned, each tagged with an EGuiElementType
 * and, when it edits a setting, with that ESetting or EAccountSetting. The constructor chosen by a
 * constant's argument sets both fields: a setting argument fixes the type to Setting or
 * AccountSetting, while a type argument leaves the setting null. The constants are declared in
 * ASCII order of their names, upper-case before lower-case, as AECMode before AccVideoEnabled
 * shows.
 */
package com.lanvino.common.controller.settings.gui;

import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;

/**
 * GUI elements whose visibility is provisioned (the GuiVisibilities setting, and per account
 * template). An element that edits a setting names it: an ESetting for global settings, an
 * EAccountSetting for account settings.
 */
public enum EGuiElement {
	/**
	 * Position matters: ValueConverter.fromJson maps a number to a constant by its ordinal, so
	 * inserting a constant shifts what a numeric value selects for every later element.
	 */
	AECMode(EGuiElementType.Control),
	AccVideoEnabled(EAccountSetting.VideoEnabled),
	AccountAdvanced(EGuiElementType.AccountSettingGroup),
	AccountIMPres(EAccountSetting.IsIMPresence),
	AccountSMS(EAccountSetting.IsSMS),
	AccountSpecificFeaturesScreen(EGuiElementType.AccountSettingGroup),
	Accounts(EGuiElementType.AccountSettingGroup),
	AddAccountButton(EGuiElementType.Control),
	AdditionalGlobalCateg(EGuiElementType.Group),
	AdvancedMediaOptionsCateg(EGuiElementType.Group),
	AdvancedSettingsGlobalScreen(EGuiElementType.Screen),
	/**
	 * Element names and the setting names they carry are independent, as Allow3gCalls editing
	 * Allow3gCall shows, so visibility is keyed by the element and the edited setting is reached
	 * only through getSetting.
	 */
	Allow3gCalls(ESetting.Allow3gCall),
	AllowIncomingCalls(EAccountSetting.AllowIncomingCalls),
	AlwaysOfferVideo(EAccountSetting.AlwaysOfferVideo),
	ApplicationLogginCateg(EGuiElementType.Group),
	AudioApiType(ESetting.AudioApiType),
	AudioInputSource(ESetting.AudioSource),
	AuthName(EAccountSetting.AuthName),
	AutoGainControl(EGuiElementType.Control),
	AutoLogin(ESetting.ProvisioningAutoLogin),
	AutoLoginCateg(EGuiElementType.Group),
	/**
	 * Typed AccountSetting directly, so getSetting returns null even though getType reports
	 * AccountSetting; the same holds for the other constants built from
	 * EGuiElementType.AccountSetting.
	 */
	AutoSendVideo(EGuiElementType.AccountSetting),
	AutoSpeakerOn(EGuiElementType.AccountSetting),
	AutoStartOnBoot(EGuiElementType.Control),
	CallControlTransfer(EGuiElementType.Control),
	CallStatistics(EGuiElementType.Control),
	CellCodecsScreen(EGuiElementType.Screen),
	CodecOptionsCateg(EGuiElementType.Group),
	ContactImage(EGuiElementType.Control),
	CustomColor(EGuiElementType.Control),
	DeleteLog(EGuiElementType.Control),
	DeviceHardwareCateg(EGuiElementType.Group),
	DisplayName(EAccountSetting.DisplayName),
	Domain(EAccountSetting.Domain),
	Dtmf(EAccountSetting.DtmfType),
	EchoCancellation(EGuiElementType.Control),
	EnableBiometricAuthentication(EGuiElementType.Control),
	EncryptAudio(EAccountSetting.EncryptAudio),
	ForceAudioTrackApi(ESetting.ForceAudioTrackApi),
	ForwardCalls(ESetting.ForwardCalls),
	ForwardToNumber(ESetting.ForwardToNumber),
	GlobalIMPres(ESetting.ImPresence),
	GlobalIP(EAccountSetting.GlobalIP),
	GlobalIP3G(EAccountSetting.GlobalIP3G),
	GlobalSMS(ESetting.Sms),
	Help(EGuiElementType.Control),
	ImAlertSound(ESetting.ImAlertSound),
	ImAlertTextTone(ESetting.ImAlertTextTone),
	ImAlertVibration(ESetting.ImAlertVibration),
	ImAndPresenceCateg(EGuiElementType.AccountSettingGroup),
	ImHyperlinkPreview(ESetting.ImHyperlinkPreview),
	LdapCertStrategy(EGuiElementType.Control),
	LdapEnabled(EGuiElementType.Control),
	LdapEncryption(EGuiElementType.Control),
	LdapFilters(EGuiElementType.Control),
	LdapPassword(EGuiElementType.Control),
	LdapRootDN(EGuiElementType.Control),
	LdapSearchBaseDN(EGuiElementType.Control),
	LdapSearchScope(ESetting.LdapSearchScope),
	LdapServer(EGuiElementType.Control),
	LdapSettingsCateg(EGuiElementType.Group),
	LdapUseSSL(EGuiElementType.Control),
	LdapUserName(EGuiElementType.Control),
	MediaOptionsCateg(EGuiElementType.Group),
	MediaPrivateIP(EGuiElementType.AccountSetting),
	MediaPrivateIP3G(EGuiElementType.AccountSetting),
	MessagingCateg(EGuiElementType.Group),
	MicrophoneGain(EGuiElementType.Control),
	Nickname(EAccountSetting.Nickname),
	NoiseReduction(EGuiElementType.Control),
	OsSupportCateg(EGuiElementType.Group),
	OutProxy(EAccountSetting.OutProxy),
	PassiveSessionTimer(EAccountSetting.PassiveSessionTimer),
	Password(EAccountSetting.Password),
	PhoneNumberCateg(EGuiElementType.AccountSettingGroup),
	PlayKeypadTone(ESetting.PlayKeypadTone),
	PlayRingtone(ESetting.PlayRingtone),
	PlaybackStream(ESetting.PlaybackStream),
	PremiumFeatures(EGuiElementType.Control),
	PresAgent(EGuiElementType.AccountSetting),
	ProvServerUrl(ESetting.ProvisioningServerUrl),
	ProvisionLogout(EGuiElementType.Control),
	PstNumberScreen(EGuiElementType.AccountSettingGroup),
	Qos(ESetting.Qos),
	QosAudioDscpValue(EGuiElementType.Control),
	QosRtpDscpValue(ESetting.QosRtpDscpValue),
	QosSipDscpValue(ESetting.QosSipDscpValue),
	QosVideoDscpValue(EGuiElementType.Control),
	RTPPortAudioEnd(ESetting.RTPPortAudioEnd),
	RTPPortAudioStart(ESetting.RTPPortAudioStart),
	RTPPortStart(ESetting.RTPPortStart),
	RTPPortVideoEnd(ESetting.RTPPortVideoEnd),
	RTPPortVideoStart(ESetting.RTPPortVideoStart),
	RegInterval(EAccountSetting.RegInterval),
	RegIntervalMobile(EAccountSetting.RegIntervalMobile),
	Ringtone(ESetting.Ringtone),
	SIPPortEnd(ESetting.SIPPortEnd),
	SIPPortStart(ESetting.SIPPortStart),
	SendLog(EGuiElementType.Control),
	ShowUriDomain(ESetting.ShowUriDomain),
	SingleReg(EAccountSetting.SingleReg),
	SingleTouchtoCall(ESetting.SingleTouchtoCall),
	SipMiscellaneousCateg(EGuiElementType.AccountSettingGroup),
	SipTransport(EAccountSetting.SipTransport),
	SpeakerGain(EGuiElementType.Control),
	SplitSMS(EGuiElementType.AccountSetting),
	StripForeignDomain(EGuiElementType.AccountSetting),
	TLSCertCateg(EGuiElementType.AccountSettingGroup),
	TelUri(EGuiElementType.AccountSetting),
	TscfMedRedunFactAcc(EAccountSetting.TscfMediaRedundancyFactorAcc),
	TscfMedTranAcc(EAccountSetting.TscfMediaTransportAcc),
	TscfMedUseLdBalanAcc(EAccountSetting.TscfMediaUseBalancingAcc),
	TscfUseNagleAcc(EAccountSetting.TscfUseNagleAcc),
	TsmSrvAcc(EAccountSetting.TsmSrvAcc),
	TsmTransportAcc(EAccountSetting.TsmTransportAcc),
	UdpKeepalive3G(EAccountSetting.KeepAlive3G),
	UdpKeepaliveWifi(EAccountSetting.KeepAliveWifi),
	UseBluetooth(EGuiElementType.Control),
	UseCallHeads(EGuiElementType.Control),
	UsePhoneticSorting(EGuiElementType.Control),
	UserName(EAccountSetting.UserName),
	UserPrefsScreen(EGuiElementType.Screen),
	VMNumber(EAccountSetting.VMNumber),
	VerifyTLSCert(EAccountSetting.VerifyTlsCert),
	Vibrate(ESetting.Vibrate),
	VideoCodecOptionsCateg(EGuiElementType.Group),
	VideoEnabled(ESetting.VideoEnabled),
	VideoQualityMobile(ESetting.VideoQualityMobile),
	VideoQualityWifi(ESetting.VideoQualityWifi),
	VideoSendLandscape(EGuiElementType.Control),
	WiFiCodecsScreen(EGuiElementType.Screen),
	WifiLock(EGuiElementType.Control),
	XmppKeepAliveUsePing(EAccountSetting.XmppKeepAliveUsePing),
	XmppKeepalive(EAccountSetting.XmppKeepalive),
	XmppPriority(EAccountSetting.XmppPriority),
	XmppResource(EAccountSetting.XmppResource);

	/**
	 * Never null: each constructor sets it, either from the type passed in or from the kind of
	 * setting passed in.
	 */
	private final EGuiElementType mType;
	/**
	 * Either an ESetting or an EAccountSetting, hence typed Object; callers tell them apart with
	 * instanceof rather than by getType alone.
	 */
	private final Object mSetting;

	EGuiElement(EGuiElementType type) {
		mType = type;
		mSetting = null;
	}

	/**
	 * Overload resolution on the argument's class picks the constructor, so a constant's type
	 * follows from what it names: an ESetting gives Setting here, an EAccountSetting gives
	 * AccountSetting below.
	 */
	EGuiElement(ESetting setting) {
		mType = EGuiElementType.Setting;
		mSetting = setting;
	}

	EGuiElement(EAccountSetting setting) {
		mType = EGuiElementType.AccountSetting;
		mSetting = setting;
	}

	public EGuiElementType getType() {
		return mType;
	}

	/**
	 * The constant's declared name, e.g. "AECMode"; when EGuiElement is the key type of a
	 * converted map, ValueConverter.fromJson matches string keys against this name exactly, then
	 * ignoring case, so renaming a constant changes which provisioned key it reads.
	 */
	public String getName() {
		return name();
	}

	/** The ESetting or EAccountSetting this element edits, or null. */
	public Object getSetting() {
		return mSetting;
	}
}
