/*
 * Builds two lookup tables that the inherited base class holds: one that turns provisioning path
 * strings into the app's GUI elements, and one that gives each user type its own visibility
 * setting per element. initMap fills both, calling initUserProfileVisibilities first and then
 * adding every path entry to mProvUiMap. The two tables are linked only by EGuiElement values. For
 * example, the path "GuiViewAdvanced/qos" gives Qos, which the SOLO table marks Enabled and the
 * MANAGED table marks Hidden.
 */
package com.lanvino.common.controller.provisioning_old.ccsui;

import com.lanvino.common.controller.provisioning.EUserType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.gui.EGuiElement;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds no state of its own; all writes go to mProvUiMap and mUserProfileVisibilities, which the
 * abstract parent declares.
 */
public class ProvisioningUiCcsMap extends AbstractProvisioningUiCcsMap {

    /**
     * Path keys take two forms: a bare view name such as "GuiViewPreferences", which stands for a
     * whole screen, and "View/field" for one item on that screen. Several keys map to the same
     * element, so the table is many-to-one, and editing one key never changes its twin.
     */
    @Override
    protected void initMap() {

    	// Fills the per-user-type visibility table before any path entry is added; nothing below
    	// reads that table.
    	initUserProfileVisibilities();

        // *** Login screen ***
        mProvUiMap.put("GuiViewLogin/host", EGuiElement.ProvServerUrl);
        // A null value keeps the path listed as a known key while binding it to no GUI element;
        // the same holds for every other null entry below.
        mProvUiMap.put("GuiViewLogin/remember", null);
        // AutoLogin is also reached through "GuiViewPreferences/autoLogin", so both paths point at
        // one element. Both visibility tables mark it Hidden.
        mProvUiMap.put("GuiViewLogin/autoLogin", EGuiElement.AutoLogin);

        // *** All Preferences ***
        mProvUiMap.put("GuiViewPreferences", EGuiElement.UserPrefsScreen);
        
        // *** Communication Prefs ***
        mProvUiMap.put("GuiViewPreferences/allow3g", EGuiElement.Allow3gCalls);
        // WifiLock is Enabled for SOLO and Hidden for MANAGED, so this path's element differs by
        // user type.
        mProvUiMap.put("GuiViewPreferences/wifiRadio", EGuiElement.WifiLock);
        
        
        // *** Call Prefs ***
        mProvUiMap.put("GuiViewPreferences/callPlay", EGuiElement.PlayRingtone);
        mProvUiMap.put("GuiViewPreferences/callVibrate", EGuiElement.Vibrate);
        // callPlay, callVibrate and callRingtone each get their own element, unlike the IM sound
        // keys below, where two paths share a tone element.
        mProvUiMap.put("GuiViewPreferences/callRingtone", EGuiElement.Ringtone);


        // *** App Theme ***
        mProvUiMap.put("GuiViewPreferences/callHeads", EGuiElement.UseCallHeads);
        mProvUiMap.put("GuiViewPreferences/callContactImage", EGuiElement.ContactImage);
        // Four keys in this theme group and the next have no element behind them, while their
        // neighbours do.
        mProvUiMap.put("GuiViewPreferences/callBackgroundImage", null);
        mProvUiMap.put("GuiViewPreferences/callAlertAnswer", null);
        mProvUiMap.put("GuiViewPreferences/showMissedAlert", null);
        mProvUiMap.put("GuiViewPreferences/singleClick", EGuiElement.SingleTouchtoCall);
        mProvUiMap.put("GuiViewPreferences/colors", EGuiElement.CustomColor);

        // *** Forwarding calls *** 
        mProvUiMap.put("GuiViewPreferences/forward", EGuiElement.ForwardCalls);
        mProvUiMap.put("GuiViewPreferences/forwardNumber", EGuiElement.ForwardToNumber);

        // *** URI Domain display ***
        mProvUiMap.put("GuiViewPreferences/showUriDomain", EGuiElement.ShowUriDomain);

        // *** Instant Messaging ***
        mProvUiMap.put("GuiViewPreferences/imMessagingSMS", EGuiElement.GlobalSMS);
        // GlobalIMPres is one of the elements whose visibility differs by user type: Enabled for
        // SOLO, Hidden for MANAGED. GlobalSMS has no entry in either visibility table.
        mProvUiMap.put("GuiViewPreferences/imMessagingIM", EGuiElement.GlobalIMPres);
        mProvUiMap.put("GuiViewPreferences/imViewStyle", null);
        mProvUiMap.put("GuiViewPreferences/imPlay", EGuiElement.ImAlertSound);
        mProvUiMap.put("GuiViewPreferences/imVibrate", EGuiElement.ImAlertVibration);
        mProvUiMap.put("GuiViewPreferences/imHyperlinkPreview", EGuiElement.ImHyperlinkPreview);
        // ImAlertTextTone is also the target of "GuiViewPreferences/alertTextTone" further down,
        // so the two paths resolve to one element.
        mProvUiMap.put("GuiViewPreferences/imRingtone", EGuiElement.ImAlertTextTone);
        mProvUiMap.put("GuiViewPreferences/presenceGroups", null);

        
     // *** Video ***
	    mProvUiMap.put("GuiViewPreferences/enableVideo", EGuiElement.VideoEnabled);
	    // Only VideoEnabled from this group has visibility entries (Enabled for SOLO, Hidden for
	    // MANAGED); the quality and landscape elements appear in neither table.
	    mProvUiMap.put("GuiViewPreferences/videoQualityWifi", EGuiElement.VideoQualityWifi);
	    mProvUiMap.put("GuiViewPreferences/videoQualityMobile", EGuiElement.VideoQualityMobile);
	    mProvUiMap.put("GuiViewPreferences/videoLandscape", EGuiElement.VideoSendLandscape);        
	        
        // *** Other Preferences ***
        mProvUiMap.put("GuiViewPreferences/alertTextTone", EGuiElement.ImAlertTextTone); 
        // These keys sit under the same "GuiViewPreferences" prefix as the groups above; the group
        // headings are only comments and play no part in the keys.
        mProvUiMap.put("GuiViewPreferences/playKeypadTone", EGuiElement.PlayKeypadTone);
        mProvUiMap.put("GuiViewPreferences/autoStartOnBoot", EGuiElement.AutoStartOnBoot);
        mProvUiMap.put("GuiViewPreferences/autoLogin", EGuiElement.AutoLogin);
        mProvUiMap.put("GuiViewPreferences/usePhoneticSorting", EGuiElement.UsePhoneticSorting);

        // Added to the path table only; EnableBiometricAuthentication has no visibility entry for
        // either user type.
        mProvUiMap.put("GuiViewPreferences/biometricAuth", EGuiElement.EnableBiometricAuthentication);

        // *** Advanced ***
        mProvUiMap.put("GuiViewAdvanced", EGuiElement.AdvancedSettingsGlobalScreen);
        // The bare "GuiViewAdvanced" key above maps to AdvancedSettingsGlobalScreen, which both
        // user types list as Enabled.
        mProvUiMap.put("GuiViewAdvanced/useBluetooth", EGuiElement.UseBluetooth);
        mProvUiMap.put("GuiViewAdvanced/nrIn", EGuiElement.NoiseReduction);
        // Qos, together with its four DSCP value elements, is Enabled for SOLO and Hidden for
        // MANAGED.
        mProvUiMap.put("GuiViewAdvanced/qos", EGuiElement.Qos);
        mProvUiMap.put("GuiViewAdvanced/portRtp", EGuiElement.RTPPortStart);
        mProvUiMap.put("GuiViewAdvanced/codecsCell", EGuiElement.CellCodecsScreen);
        mProvUiMap.put("GuiViewAdvanced/codecsWifi", EGuiElement.WiFiCodecsScreen);
        // The "audioCodecs" keys repeat the targets of the "codecs" keys above: Cell keys give
        // CellCodecsScreen and Wifi keys give WiFiCodecsScreen, whichever spelling the path uses.
        mProvUiMap.put("GuiViewAdvanced/audioCodecsCell", EGuiElement.CellCodecsScreen);
        mProvUiMap.put("GuiViewAdvanced/audioCodecsWifi", EGuiElement.WiFiCodecsScreen);
        // VideoCodecOptionsCateg is Hidden for MANAGED, so this path resolves to an element that
        // that user type does not show.
        mProvUiMap.put("GuiViewAdvanced/videoCodecs", EGuiElement.VideoCodecOptionsCateg);
        mProvUiMap.put("GuiViewAdvanced/cert", null);
        mProvUiMap.put("GuiViewAdvanced/logging", EGuiElement.ApplicationLogginCateg);
        // ForceAudioTrackApi and AutoGainControl are Enabled for both user types, so their
        // visibility does not depend on the profile.
        mProvUiMap.put("GuiViewAdvanced/forceAudioTrack", EGuiElement.ForceAudioTrackApi);
        mProvUiMap.put("GuiViewAdvanced/echoCancellation", EGuiElement.EchoCancellation);
        mProvUiMap.put("GuiViewAdvanced/AutoGainControl", EGuiElement.AutoGainControl);
        mProvUiMap.put("GuiViewAdvanced/LowLatencyControl", null);
        mProvUiMap.put("GuiViewAdvanced/send", EGuiElement.SendLog);
        mProvUiMap.put("GuiViewAdvanced/delete", EGuiElement.DeleteLog);
        
        // resetApply, speakerphoneFix and showAlertWhenBg are listed with no element, like the
        // other null entries.
        mProvUiMap.put("GuiViewAdvanced/resetApply", null);
        mProvUiMap.put("GuiViewAdvanced/microphoneGain", EGuiElement.MicrophoneGain);
        mProvUiMap.put("GuiViewAdvanced/speakerGain", EGuiElement.SpeakerGain);
        mProvUiMap.put("GuiViewAdvanced/speakerphoneFix", null);
        mProvUiMap.put("GuiViewAdvanced/showAlertWhenBg", null);
        // AudioInputSource and PlaybackStream, together with their category DeviceHardwareCateg,
        // are Enabled in both visibility tables.
        mProvUiMap.put("GuiViewAdvanced/audioInputSource", EGuiElement.AudioInputSource);
        mProvUiMap.put("GuiViewAdvanced/playbackStream", EGuiElement.PlaybackStream);
        
        // CallStatistics appears only here and has no visibility entry.
        mProvUiMap.put("GuiViewAdvanced/stats", EGuiElement.CallStatistics);
        

        // *** Account Settings ***
        mProvUiMap.put("GuiViewAccount", EGuiElement.Accounts);
        // Account fields are keyed under "GuiViewAccount", while the bare key maps the whole
        // screen to Accounts.
        mProvUiMap.put("GuiViewAccount/accountName", EGuiElement.Nickname);
        mProvUiMap.put("GuiViewAccount/username", EGuiElement.UserName);
        mProvUiMap.put("GuiViewAccount/password", EGuiElement.Password);
        mProvUiMap.put("GuiViewAccount/display", EGuiElement.DisplayName);
        mProvUiMap.put("GuiViewAccount/domain", EGuiElement.Domain);
        mProvUiMap.put("GuiViewAccount/vm", EGuiElement.VMNumber);
        mProvUiMap.put("GuiViewAccount/dialplan", EGuiElement.PstNumberScreen);
        // AccountAdvanced is also the value of the bare "GuiViewAccountAdvanced" key that follows,
        // so the link from the account screen and the advanced screen itself resolve to the same
        // element.
        mProvUiMap.put("GuiViewAccount/advanced", EGuiElement.AccountAdvanced);

        // *** Acc advanced ***
        mProvUiMap.put("GuiViewAccountAdvanced", EGuiElement.AccountAdvanced);
        // Names here follow the pattern of the other groups; for example, "refresh" and
        // "refresh3G" point to separate elements for the two network types.
        mProvUiMap.put("GuiViewAccountAdvanced/proxy", EGuiElement.OutProxy);
        mProvUiMap.put("GuiViewAccountAdvanced/authName", EGuiElement.AuthName);
        mProvUiMap.put("GuiViewAccountAdvanced/dtmf", EGuiElement.Dtmf);
        mProvUiMap.put("GuiViewAccountAdvanced/globalIp", EGuiElement.GlobalIP);
        mProvUiMap.put("GuiViewAccountAdvanced/globalIp3G", EGuiElement.GlobalIP3G);
        mProvUiMap.put("GuiViewAccountAdvanced/singleRegister", EGuiElement.SingleReg);
        mProvUiMap.put("GuiViewAccountAdvanced/passiveSessionTimer", EGuiElement.PassiveSessionTimer);
        mProvUiMap.put("GuiViewAccountAdvanced/telUri", EGuiElement.TelUri);
        mProvUiMap.put("GuiViewAccountAdvanced/stripForeignDomain", EGuiElement.StripForeignDomain);
        // The "presenceAgent" field in the advanced view is unmapped, while the key with the same
        // field under "GuiViewAccountFeatures" maps to PresAgent. Keys are whole strings, so the
        // view prefix keeps them apart.
        mProvUiMap.put("GuiViewAccountAdvanced/presenceAgent", null);
        mProvUiMap.put("GuiViewAccountAdvanced/transport", EGuiElement.SipTransport);
        mProvUiMap.put("GuiViewAccountAdvanced/encrypt", EGuiElement.EncryptAudio);
        mProvUiMap.put("GuiViewAccountAdvanced/incoming", EGuiElement.AllowIncomingCalls);
        mProvUiMap.put("GuiViewAccountAdvanced/refresh", EGuiElement.RegInterval);
        mProvUiMap.put("GuiViewAccountAdvanced/refresh3G", EGuiElement.RegIntervalMobile);
        mProvUiMap.put("GuiViewAccountAdvanced/kaCell", EGuiElement.UdpKeepalive3G);
        mProvUiMap.put("GuiViewAccountAdvanced/kaWifi", EGuiElement.UdpKeepaliveWifi);
        mProvUiMap.put("GuiViewAccountAdvanced/xmppResource", EGuiElement.XmppResource);
        mProvUiMap.put("GuiViewAccountAdvanced/xmppPriority", EGuiElement.XmppPriority);
        mProvUiMap.put("GuiViewAccountAdvanced/xmppUsePingForKeepAlive", EGuiElement.XmppKeepAliveUsePing);
        mProvUiMap.put("GuiViewAccountAdvanced/xmppKeepAliveInterval", EGuiElement.XmppKeepalive);
        mProvUiMap.put("GuiViewAccountAdvanced/mediaPrivateIp", EGuiElement.MediaPrivateIP);
        mProvUiMap.put("GuiViewAccountAdvanced/mediaPrivateIp3G", EGuiElement.MediaPrivateIP3G);
        
        // Each TSCF field appears twice, once with a lowercase "tscf" prefix and once with an
        // uppercase "TSCF" prefix. String keys compare case-sensitively, so both spellings are
        // needed for each to resolve. For example, "tscfServer" and "TSCFServer" both give
        // TsmSrvAcc.
        mProvUiMap.put("GuiViewAccountAdvanced/tscfTransport", EGuiElement.TsmTransportAcc);
        mProvUiMap.put("GuiViewAccountAdvanced/tscfMediaRedundancyFactor", EGuiElement.TscfMedRedunFactAcc);
        mProvUiMap.put("GuiViewAccountAdvanced/tscfMediaUseLoadBalancing", EGuiElement.TscfMedUseLdBalanAcc);
        mProvUiMap.put("GuiViewAccountAdvanced/tscfMediaTransport", EGuiElement.TscfMedTranAcc);
        mProvUiMap.put("GuiViewAccountAdvanced/tscfUseNagle", EGuiElement.TscfUseNagleAcc);
        mProvUiMap.put("GuiViewAccountAdvanced/tscfServer", EGuiElement.TsmSrvAcc);
        // Uppercase twins of the six keys above; each one must target the same element as its
        // lowercase partner, or the two spellings would diverge.
        mProvUiMap.put("GuiViewAccountAdvanced/TSCFTransport", EGuiElement.TsmTransportAcc);
        mProvUiMap.put("GuiViewAccountAdvanced/TSCFMediaRedundancyFactor", EGuiElement.TscfMedRedunFactAcc);
        mProvUiMap.put("GuiViewAccountAdvanced/TSCFMediaUseLoadBalancing", EGuiElement.TscfMedUseLdBalanAcc);
        mProvUiMap.put("GuiViewAccountAdvanced/TSCFMediaTransport", EGuiElement.TscfMedTranAcc);
        mProvUiMap.put("GuiViewAccountAdvanced/TSCFUseNagle", EGuiElement.TscfUseNagleAcc);
        mProvUiMap.put("GuiViewAccountAdvanced/TSCFServer", EGuiElement.TsmSrvAcc);
        
        
        
        // *** Account features ***
        mProvUiMap.put("GuiViewAccountFeatures", EGuiElement.AccountSpecificFeaturesScreen);
        // AccountIMPres is Enabled for SOLO and Hidden for MANAGED. It is the last entry in both
        // visibility tables.
        mProvUiMap.put("GuiViewAccountFeatures/presence", EGuiElement.AccountIMPres);
        mProvUiMap.put("GuiViewAccountFeatures/presenceAgent", EGuiElement.PresAgent);
        mProvUiMap.put("GuiViewAccountFeatures/sms", EGuiElement.AccountSMS);
        mProvUiMap.put("GuiViewAccountFeatures/splitSms", EGuiElement.SplitSMS);
        mProvUiMap.put("GuiViewAccountFeatures/video", EGuiElement.AccVideoEnabled);
        mProvUiMap.put("GuiViewAccountFeatures/videoAlways", EGuiElement.AlwaysOfferVideo);
        mProvUiMap.put("GuiViewAccountFeatures/videoAutoSend", EGuiElement.AutoSendVideo);
        // videoNoSpeaker maps to AutoSpeakerOn, as the code states.
        mProvUiMap.put("GuiViewAccountFeatures/videoNoSpeaker", EGuiElement.AutoSpeakerOn);



        // *** LDAP ***
        mProvUiMap.put("GuiViewLdapSettings", EGuiElement.LdapSettingsCateg);
        // None of the LDAP elements, including the LdapSettingsCateg screen, has an entry in
        // either visibility table.
        mProvUiMap.put("GuiViewLdapSettings/enabled", EGuiElement.LdapEnabled);
        mProvUiMap.put("GuiViewLdapSettings/server", EGuiElement.LdapServer);
        mProvUiMap.put("GuiViewLdapSettings/username", EGuiElement.LdapUserName);
        mProvUiMap.put("GuiViewLdapSettings/password", EGuiElement.LdapPassword);
        mProvUiMap.put("GuiViewLdapSettings/rootDN", EGuiElement.LdapRootDN);
        mProvUiMap.put("GuiViewLdapSettings/searchBaseDN", EGuiElement.LdapSearchBaseDN);
        mProvUiMap.put("GuiViewLdapSettings/searchScope", EGuiElement.LdapSearchScope);
        mProvUiMap.put("GuiViewLdapSettings/searchFilter", EGuiElement.LdapFilters);
        mProvUiMap.put("GuiViewLdapSettings/useSSL", EGuiElement.LdapUseSSL);
        mProvUiMap.put("GuiViewLdapSettings/encryption", EGuiElement.LdapEncryption);
        mProvUiMap.put("GuiViewLdapSettings/certStrategy", EGuiElement.LdapCertStrategy);

        // *** Help ***
        mProvUiMap.put("GuiViewHelp", EGuiElement.Help);
        // Every help sub-item has a null value; only the bare "GuiViewHelp" key resolves to an
        // element.
        mProvUiMap.put("GuiViewHelp/account", null);
        mProvUiMap.put("GuiViewHelp/preferences", null);
        mProvUiMap.put("GuiViewHelp/calls", null);
        mProvUiMap.put("GuiViewHelp/imps", null);
        mProvUiMap.put("GuiViewHelp/advanced", null);
        mProvUiMap.put("GuiViewHelp/troubleshoot", null);
        mProvUiMap.put("GuiViewHelp/newCount", null);
        mProvUiMap.put("GuiViewHelp/oldCount", null);
        mProvUiMap.put("GuiViewHelp/messages", null);

        // *** Premium Features ***
        mProvUiMap.put("GuiViewPremium", EGuiElement.PremiumFeatures);
    }
    
    
    /**
     * Builds one element-to-visibility map per user type and stores it under that type's XML
     * string. Both maps list the same 41 elements in the same order and differ only in which of
     * them are Hidden. A new map is created on each call.
     */
    private void initUserProfileVisibilities() {
        // SOLO ///////////////////////////
        Map<EGuiElement, EGuiVisibility> soloMap = new HashMap<EGuiElement, EGuiVisibility>();
        
        // SOLO entries are Enabled apart from three login-related elements further down.
        soloMap.put(EGuiElement.UserPrefsScreen, EGuiVisibility.Enabled);
        soloMap.put(EGuiElement.AdvancedSettingsGlobalScreen, EGuiVisibility.Enabled);
        
        soloMap.put(EGuiElement.MessagingCateg, EGuiVisibility.Enabled);
        soloMap.put(EGuiElement.GlobalIMPres, EGuiVisibility.Enabled);
        
        soloMap.put(EGuiElement.PhoneNumberCateg, EGuiVisibility.Enabled);
        soloMap.put(EGuiElement.ShowUriDomain, EGuiVisibility.Enabled);
        
        soloMap.put(EGuiElement.AdditionalGlobalCateg, EGuiVisibility.Enabled);
        soloMap.put(EGuiElement.OsSupportCateg, EGuiVisibility.Enabled);
        soloMap.put(EGuiElement.WifiLock, EGuiVisibility.Enabled);
        
        soloMap.put(EGuiElement.VideoEnabled, EGuiVisibility.Enabled);
        
        // AutoLoginCateg, AutoLogin and ProvServerUrl are the only Hidden entries for SOLO, and
        // MANAGED hides them too.
        soloMap.put(EGuiElement.AutoLoginCateg, EGuiVisibility.Hidden);
        soloMap.put(EGuiElement.AutoLogin, EGuiVisibility.Hidden);
        soloMap.put(EGuiElement.ProvServerUrl, EGuiVisibility.Hidden);
        // ProvisionLogout stays Enabled for both user types, even though the login fields next to
        // it are hidden.
        soloMap.put(EGuiElement.ProvisionLogout, EGuiVisibility.Enabled);
        
        soloMap.put(EGuiElement.MediaOptionsCateg, EGuiVisibility.Enabled);
        soloMap.put(EGuiElement.Qos, EGuiVisibility.Enabled);
        soloMap.put(EGuiElement.QosSipDscpValue, EGuiVisibility.Enabled);
        soloMap.put(EGuiElement.QosRtpDscpValue, EGuiVisibility.Enabled);
        soloMap.put(EGuiElement.QosAudioDscpValue, EGuiVisibility.Enabled);
        soloMap.put(EGuiElement.QosVideoDscpValue, EGuiVisibility.Enabled);
        // The SIP and audio/video RTP port ranges are each listed as a start and end pair; MANAGED
        // hides all of them.
        soloMap.put(EGuiElement.SIPPortStart, EGuiVisibility.Enabled);
        soloMap.put(EGuiElement.SIPPortEnd, EGuiVisibility.Enabled);
        soloMap.put(EGuiElement.RTPPortVideoStart, EGuiVisibility.Enabled);
        soloMap.put(EGuiElement.RTPPortVideoEnd, EGuiVisibility.Enabled);
        soloMap.put(EGuiElement.RTPPortAudioStart, EGuiVisibility.Enabled);
        soloMap.put(EGuiElement.RTPPortAudioEnd, EGuiVisibility.Enabled);
        soloMap.put(EGuiElement.AdvancedMediaOptionsCateg, EGuiVisibility.Enabled);
        soloMap.put(EGuiElement.AudioApiType, EGuiVisibility.Enabled);
        soloMap.put(EGuiElement.ForceAudioTrackApi, EGuiVisibility.Enabled);
        soloMap.put(EGuiElement.AECMode, EGuiVisibility.Enabled);
        soloMap.put(EGuiElement.AutoGainControl, EGuiVisibility.Enabled);
        
        soloMap.put(EGuiElement.TLSCertCateg, EGuiVisibility.Enabled);
        soloMap.put(EGuiElement.VerifyTLSCert, EGuiVisibility.Enabled);
        
        soloMap.put(EGuiElement.DeviceHardwareCateg, EGuiVisibility.Enabled);
        soloMap.put(EGuiElement.AudioInputSource, EGuiVisibility.Enabled);
        soloMap.put(EGuiElement.PlaybackStream, EGuiVisibility.Enabled);
        
        soloMap.put(EGuiElement.SipMiscellaneousCateg, EGuiVisibility.Enabled);
        soloMap.put(EGuiElement.CodecOptionsCateg, EGuiVisibility.Enabled);
        soloMap.put(EGuiElement.VideoCodecOptionsCateg, EGuiVisibility.Enabled);
                
        // AddAccountButton is Enabled here and Hidden for MANAGED.
        soloMap.put(EGuiElement.AddAccountButton, EGuiVisibility.Enabled);

        soloMap.put(EGuiElement.AccountIMPres, EGuiVisibility.Enabled);
        
        // The outer key is the string from getXmlValue, not the enum constant, so a lookup must
        // use that same string.
        mUserProfileVisibilities.put(EUserType.SOLO.getXmlValue(), soloMap);

        // MANAGED ////////////////////////
        Map<EGuiElement, EGuiVisibility> managedMap = new HashMap<EGuiElement, EGuiVisibility>();
        // Uses the same key set as the SOLO map, so any element added to one map should also be
        // given a value in the other to keep the two complete.
        managedMap.put(EGuiElement.UserPrefsScreen, EGuiVisibility.Enabled);
        managedMap.put(EGuiElement.AdvancedSettingsGlobalScreen, EGuiVisibility.Enabled);
        
        managedMap.put(EGuiElement.MessagingCateg, EGuiVisibility.Enabled);
        // GlobalIMPres is Hidden while its parent MessagingCateg stays Enabled, so the category
        // shows while this item inside it does not.
        managedMap.put(EGuiElement.GlobalIMPres, EGuiVisibility.Hidden);
        
        managedMap.put(EGuiElement.PhoneNumberCateg, EGuiVisibility.Enabled);
        managedMap.put(EGuiElement.ShowUriDomain, EGuiVisibility.Hidden);
        
        managedMap.put(EGuiElement.AdditionalGlobalCateg, EGuiVisibility.Enabled);
        managedMap.put(EGuiElement.OsSupportCateg, EGuiVisibility.Enabled);
        managedMap.put(EGuiElement.WifiLock, EGuiVisibility.Hidden);
        
        managedMap.put(EGuiElement.VideoEnabled, EGuiVisibility.Hidden);
        
        managedMap.put(EGuiElement.AutoLoginCateg, EGuiVisibility.Hidden);
        managedMap.put(EGuiElement.AutoLogin, EGuiVisibility.Hidden);
        managedMap.put(EGuiElement.ProvServerUrl, EGuiVisibility.Hidden);
        managedMap.put(EGuiElement.ProvisionLogout, EGuiVisibility.Enabled);
        
        managedMap.put(EGuiElement.MediaOptionsCateg, EGuiVisibility.Enabled);
        // From Qos through RTPPortAudioEnd, this run is all Hidden, while its category
        // MediaOptionsCateg above stays Enabled.
        managedMap.put(EGuiElement.Qos, EGuiVisibility.Hidden);
        managedMap.put(EGuiElement.QosSipDscpValue, EGuiVisibility.Hidden);
        managedMap.put(EGuiElement.QosRtpDscpValue, EGuiVisibility.Hidden);
        managedMap.put(EGuiElement.QosAudioDscpValue, EGuiVisibility.Hidden);
        managedMap.put(EGuiElement.QosVideoDscpValue, EGuiVisibility.Hidden);
        managedMap.put(EGuiElement.SIPPortStart, EGuiVisibility.Hidden);
        managedMap.put(EGuiElement.SIPPortEnd, EGuiVisibility.Hidden);
        managedMap.put(EGuiElement.RTPPortVideoStart, EGuiVisibility.Hidden);
        managedMap.put(EGuiElement.RTPPortVideoEnd, EGuiVisibility.Hidden);
        managedMap.put(EGuiElement.RTPPortAudioStart, EGuiVisibility.Hidden);
        managedMap.put(EGuiElement.RTPPortAudioEnd, EGuiVisibility.Hidden);
        // The advanced media block matches SOLO exactly: every element in it is Enabled.
        managedMap.put(EGuiElement.AdvancedMediaOptionsCateg, EGuiVisibility.Enabled);
        managedMap.put(EGuiElement.AudioApiType, EGuiVisibility.Enabled);
        managedMap.put(EGuiElement.ForceAudioTrackApi, EGuiVisibility.Enabled);
        managedMap.put(EGuiElement.AECMode, EGuiVisibility.Enabled);
        managedMap.put(EGuiElement.AutoGainControl, EGuiVisibility.Enabled);
        
        managedMap.put(EGuiElement.TLSCertCateg, EGuiVisibility.Enabled);
        managedMap.put(EGuiElement.VerifyTLSCert, EGuiVisibility.Enabled);
        
        managedMap.put(EGuiElement.DeviceHardwareCateg, EGuiVisibility.Enabled);
        managedMap.put(EGuiElement.AudioInputSource, EGuiVisibility.Enabled);
        managedMap.put(EGuiElement.PlaybackStream, EGuiVisibility.Enabled);
        
        // These three categories are Hidden here and Enabled for SOLO.
        managedMap.put(EGuiElement.SipMiscellaneousCateg, EGuiVisibility.Hidden);
        managedMap.put(EGuiElement.CodecOptionsCateg, EGuiVisibility.Hidden);
        managedMap.put(EGuiElement.VideoCodecOptionsCateg, EGuiVisibility.Hidden);
                
        managedMap.put(EGuiElement.AddAccountButton, EGuiVisibility.Hidden);

        managedMap.put(EGuiElement.AccountIMPres, EGuiVisibility.Hidden);
        
        // Registered under MANAGED's XML value, so the outer table ends up with two entries after
        // this method runs.
        mUserProfileVisibilities.put(EUserType.MANAGED.getXmlValue(), managedMap);
    }
}
