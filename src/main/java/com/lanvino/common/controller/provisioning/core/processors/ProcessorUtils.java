/*
 * Helpers shared by the provisioning XML processors. The two parse methods turn a raw provisioned
 * string into a typed value for a global or an account setting. Most settings take the string as
 * it is. Enum settings take a decimal index into the enum's constants, and some of these indexes
 * are remapped; a few settings are clamped or inverted instead. Any failure, including a
 * non-numeric or out-of-range index, is logged and yields null, which ScaDataProcessor skips. The
 * class also lists direct child elements by tag and merges user-type GUI visibilities into
 * settings and the SIP account template.
 */
package com.lanvino.common.controller.provisioning.core.processors;

import com.lanvino.common.controller.provisioning.core.maps.ProvisioningMaps;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.acctemplates.AccountTemplatesProvider;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EAutoAcceptRequestType;
import com.lanvino.common.controller.settings.branding.EBriaXUserType;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.EIpVersionType;
import com.lanvino.common.controller.settings.branding.ELdapSearchScope;
import com.lanvino.common.controller.settings.branding.EPrackMode;
import com.lanvino.common.controller.settings.branding.EPublicPushType;
import com.lanvino.common.controller.settings.branding.ERingbackToneType;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.branding.ESslTransportType;
import com.lanvino.common.controller.settings.branding.ETscfSocketTransportType;
import com.lanvino.common.controller.settings.branding.ETsmTransportType;
import com.lanvino.common.controller.settings.branding.EVideoQualityLevel;
import com.lanvino.common.controller.settings.branding.Variant;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ProcessorUtils {

    private static final String TAG = "ProcessorUtils";

    /**
     * Starts from a new instance of the setting's value type and assigns into it, so a failed
     * parse returns null rather than a partly set value. Enum settings read the string as an
     * index: "2" selects values()[2], while "x" or an index past the last constant throws and is
     * caught below.
     */
    public static AbstractSettingValue parse(ESetting eSetting, String value) {
        AbstractSettingValue settingValue = eSetting.getType().getInstance();
        try {
            if(eSetting == ESetting.VideoQualityMobile || eSetting == ESetting.VideoQualityWifi) {
                EVideoQualityLevel val = EVideoQualityLevel.values()[Integer.parseInt(value)];
                settingValue.assign(val);
            }
            else if(eSetting == ESetting.RingbackTone) {
                ERingbackToneType tone = ERingbackToneType.values()[Integer.parseInt(value)];
                settingValue.assign(tone);
            }
            else if(eSetting == ESetting.LdapSearchScope) {
                ELdapSearchScope scope = ELdapSearchScope.values()[Integer.parseInt(value)];
                settingValue.assign(scope);
            }
            else if(eSetting == ESetting.LogoutWhenChargingTimeInterval) {
                int timeInterval = Integer.parseInt(value);
                // Clamps to the range 0 to 3600: 5000 is stored as 3600 and -5 as 0.
                if(timeInterval > 3600) {
                    timeInterval = 3600;
                } else if(timeInterval < 0) {
                    timeInterval = 0;
                }
                settingValue.assign(timeInterval);
            }
            else if(eSetting == ESetting.CallRecordingEnabled) {
                // The provisioned value is stored inverted
                final Variant variant = new Variant(Variant.EVariantType.eBoolean, value);
                // A string that is not a valid boolean is rejected here without an exception.
                // Otherwise true is stored as false and false as true.
                if (variant.isValid()) {
                    settingValue.assign(!variant.getBoolean());
                } else {
                    Log.w(TAG, "parse() - invalid value for setting " + eSetting.name() + ": " + value);
                    return null;
                }
            }
            else {
                // Every other setting gets the raw string. Converting it to the setting's type is
                // left to assign, and a failure there is also caught below.
                settingValue.assign(value);
            }
        } catch (Exception e) {
            // Any exception, whether from parseInt, an array index or assign, ends as a warning
            // and a null result.
            Log.w(TAG, "parse() - invalid value for setting " + eSetting.name() + ": " + value);
            return null;
        }

        return settingValue;
    }

    /**
     * The same scheme as the global-setting parse, applied to account settings.
     */
    public static AbstractSettingValue parse(EAccountSetting eSetting, String value) {
        AbstractSettingValue settingValue = eSetting.getType().getInstance();
        try {
            // A valid true selects SingleAlternate and false selects DualAlternate.
            if (eSetting == EAccountSetting.PublicPushMode) {
                Variant variant = new Variant(Variant.EVariantType.eBoolean, value);
                if(variant.isValid()) {
                    if(variant.getBoolean()) {
                        settingValue.assign(EPublicPushType.SingleAlternate);
                    } else {
                        settingValue.assign(EPublicPushType.DualAlternate);
                    }
                } else {
                    // No exception is thrown here, so null is returned directly.
                    Log.w(TAG, "Invalid value for pushmode");
                    return null;
                }
            }
            else if(eSetting == EAccountSetting.DtmfType) {
                EDtmfType val = EDtmfType.values()[Integer.parseInt(value)];
                settingValue.assign(val);
            }
            else if(eSetting == EAccountSetting.SipTransport) {
                ESipTransportType val = ESipTransportType.values()[Integer.parseInt(value)];
                settingValue.assign(val);
            }
            else if(eSetting == EAccountSetting.EncryptAudio) {
                EEncryptAudio val = EEncryptAudio.values()[Integer.parseInt(value)];
                settingValue.assign(val);
            }
            else if(eSetting == EAccountSetting.PrackMode) {
                EPrackMode val = EPrackMode.values()[Integer.parseInt(value)];
                settingValue.assign(val);
            }
            else if (eSetting == EAccountSetting.TsmTransportAcc) {
                // Offset by one: provisioned 0 selects values()[1] and 1 selects values()[2].
                // values()[0] is therefore never chosen from provisioning, and the highest
                // accepted input is the constant count minus two.
                ETsmTransportType val = ETsmTransportType.values()[Integer.parseInt(value) + 1];
                settingValue.assign(val);
            }
            else if (eSetting == EAccountSetting.TscfMediaTransportAcc) {
                ETscfSocketTransportType val = ETscfSocketTransportType.values()[Integer.parseInt(value)];
                settingValue.assign(val);
            }
            else if (eSetting == EAccountSetting.AutoAcceptSubscriptionRequests) {
                EAutoAcceptRequestType val = EAutoAcceptRequestType.values()[Integer.parseInt(value)];
                settingValue.assign(val);
            }
            else if (eSetting == EAccountSetting.SSlTransport) {
                ESslTransportType val = ESslTransportType.values()[Integer.parseInt(value)];
                settingValue.assign(val);
            }
            else if (eSetting == EAccountSetting.IpVersionTypeWifi || eSetting == EAccountSetting.IpVersionTypeMobile) {
                // 0 and 1 are swapped: 0 selects values()[1] and 1 selects values()[0]. Any other
                // number n selects values()[n] directly, so 2 still selects values()[2].
                if(Integer.parseInt(value) == 0) {
                    EIpVersionType val = EIpVersionType.values()[1];
                    settingValue.assign(val);
                } else if (Integer.parseInt(value) == 1) {
                    EIpVersionType val = EIpVersionType.values()[0];
                    settingValue.assign(val);
                } else {
                    EIpVersionType val = EIpVersionType.values()[Integer.parseInt(value)];
                    settingValue.assign(val);
                }
            }
            else {
                settingValue.assign(value);
            }
        } catch (Exception e) {
            // As in the global parse, any exception yields a warning and null.
            Log.w(TAG, "parse() - invalid value for account setting " + eSetting.name() + ": " + value);
            return null;
        }

        return settingValue;
    }

    /**
     * Returns only the direct element children whose node name equals tagName exactly, in document
     * order, unlike getElementsByTagName, which searches all descendants. Text and comment nodes
     * are skipped, and an empty list is returned when none match.
     */
    public static List<Element> getChildrenByTagName(Element parent, String tagName) {
        List<Element> nl = new ArrayList<>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && tagName.equals(child.getNodeName())) {
                nl.add((Element) child);
            }
        }
        return nl;
    }

    /**
     * Overlays the visibilities for the given user type onto the current GuiVisibilities map and
     * writes the merged map back, so elements the type does not mention keep their current
     * visibility. It then sets the IM and presence category on the provisioned SIP template,
     * hidden for Managed and enabled for every other type. The templates are saved only after that
     * change.
     */
    public static void applyBriaXUserTypeVisibilities(EBriaXUserType briaXUser,
            ISettings<ESetting> aSettings, AccountTemplatesProvider aAccountTemplatesProvider) {
        Map<EGuiElement, EGuiVisibility> vis = ProvisioningMaps.getBriaXUserTypeVisibilities(briaXUser);

        Map<EGuiElement, EGuiVisibility> curVis = aSettings.getMap(ESetting.GuiVisibilities, EGuiElement.class, EGuiVisibility.class);
        for (Map.Entry<EGuiElement, EGuiVisibility> item : vis.entrySet()) {
            curVis.put(item.getKey(), item.getValue());
        }
        aSettings.set(ESetting.GuiVisibilities, curVis);

        final EGuiVisibility imPresCategVis;
        if (briaXUser == EBriaXUserType.Managed) {
            imPresCategVis = EGuiVisibility.Hidden;
        } else {
            imPresCategVis = EGuiVisibility.Enabled;
        }
        aAccountTemplatesProvider.getProvisionedTemplate(EAccountType.Sip).setVisibility(EGuiElement.ImAndPresenceCateg, imPresCategVis);
        aAccountTemplatesProvider.saveTemplates();
    }
}
