/*
 * Fills a ProvisioningData object from a provisioning XML document as a SAX parser reports its
 * elements. Container elements such as core_data_list, account, app_data_list or intercom only
 * turn boolean flags on in startElement and off in endElement. Leaf elements such as data, codec,
 * rule, dns or capability read their attributes and build a path such as "CoreData/name" or
 * "Account/name". The path is resolved through the ProvisioningMap, the value goes through
 * preProcessSettingValue and is deserialized into a typed value. Which flags are set decides the
 * target list. Some objects are only committed when their end tag arrives: accounts, GUI views,
 * intercom index maps and quick start items.
 */
package com.lanvino.common.controller.provisioning_old.ccs;

import android.text.TextUtils;

import com.lanvino.common.controller.provisioning.ProvisioningData;
import com.lanvino.common.controller.provisioning.ProvisioningMap;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.CustomQuickStartMenuItem;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EAutoAcceptRequestType;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.branding.EIpVersionType;
import com.lanvino.common.controller.settings.branding.ELdapSearchScope;
import com.lanvino.common.controller.settings.branding.EPrackMode;
import com.lanvino.common.controller.settings.branding.ERingbackToneType;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.branding.ESslTransportType;
import com.lanvino.common.controller.settings.branding.ETscfSocketTransportType;
import com.lanvino.common.controller.settings.branding.ETsmTransportType;
import com.lanvino.common.controller.settings.branding.EVideoQualityLevel;
import com.lanvino.common.controller.settings.branding.Variant;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.controller.settings.core.types.SettingEncryptedString;
import com.lanvino.common.controller.settings.core.types.SettingType;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * All parsing context lives in instance fields that the element callbacks read and change. One
 * instance therefore follows one document's event stream, and the target data object must be in
 * place before the first event.
 */
public class ProvisioningCcsXmlHandler extends DefaultHandler {

	/**
	 * An ext element whose name attribute equals this string exactly, and whose enabled attribute
	 * is exactly "true", switches the Broadworks flag on in the provisioning data. Nothing in this
	 * handler switches it back off.
	 */
	public static final String BROADWORKS = "broadworks";
	// Used for Defaulting to Start Codec Priority
	public static int START_CODEC_PRIORITY = 300;
	private static final String LOG_TAG = "ProvXmlHand";
	private ISettingsCtrlActions mSettingsCtrl;

	/**
	 * Records which kind of list encloses the accounts being read. It is set by account_list or
	 * bria_x_account_list and read when each account starts, to derive that account's hardwired
	 * setting.
	 */
	private enum EAccListType {
		Regular, BriaX
	}

	/**
	 * Maps setting paths to setting descriptors. A null lookup makes the element's value be
	 * skipped without logging.
	 */
	private ProvisioningMap mProvMap;
	/**
	 * Receives every parsed value. Almost every storing branch dereferences it, so it must be
	 * non-null from the constructor or the setter before parsing begins.
	 */
	private ProvisioningData mProvisioningData = null;
	/**
	 * Holds the account being filled between its start and end tags. The rule, cert_public_key,
	 * sip_header, capability and dns elements write into it directly, so they depend on an
	 * enclosing account.
	 */
	public ProvisioningData.AccountData mCurrentAccount = null;
	/**
	 * Holds the GUI view whose elem children are being collected. It is reused from the
	 * provisioning data when a view of the same name already exists.
	 */
	public ProvisioningData.GuiView mCurrentGuiView = null;
	/**
	 * Numbers the rules of the current list from 1 upward. It is reset at the start and end of
	 * each rule_list, so the first rule of every list is Rule1.
	 */
	public int mCurrentRule = 0;
	// Login Response Data
	private boolean mParsingLoginResponse = false;
	// Core Data
	private boolean mParsingCoreData = false;
	// Custom Quick Menu Start Settings
	private List<CustomQuickStartMenuItem> mCustomQuickStartMenuItems = new ArrayList<>();
	private boolean mParsingCustomQuickStartMenuItems = false;
	// Codec Data
	private boolean mParsingWifiCodecs = false;
	private boolean mParsingCellCodecs = false;
	/**
	 * The two video flags can both be set at once by codec_list_video. The codec branch then
	 * treats a codec as belonging to either video list.
	 */
	private boolean mParsingWifiVideoCodecs = false;
	private boolean mParsingCellVideoCodecs = false;
	// Account Data
	private boolean mParsingAccount = false;
	/**
	 * Stays null until an account list tag has been seen. An account read before that still gets
	 * hardwired false, because only BriaX yields true.
	 */
	private EAccListType mAccListType;

	// Ext List Data
	private boolean mParsingExtList = false;
	/**
	 * Marks an open ext element. When an account is open, ext data become account settings. When
	 * only ext_list is open, they become app data. In both cases the name is prefixed with the
	 * ext's name.
	 */
	private boolean mParsingExt = false;

	/**
	 * Reset to 1 whenever a list ends, so a later list without a type attribute again counts as
	 * required.
	 */
	private int mCertListType = 1; // 1 for required, 2 for accepted
	// App Data
	private boolean mParsingAppData = false;
	// Gui Data
	private boolean mParsingGuiBehaviours = false;
	private boolean mParsingGuiData = false;
	private boolean mParsingGuiView = false;
	// Ldap Data
	private boolean mParsingLdapData = false;
	/**
	 * When set, data elements inside the LDAP section are keyed by their value attribute rather
	 * than their name attribute.
	 */
	private boolean mParsingLdapMap = false;
	/**
	 * Restricts dns elements to those inside an open dns_list; others are counted but not stored.
	 */
	private boolean mParsingDns = false;
	private boolean mParsingCapabilitiesList = false;

	// Intercom Map Parsing Data
	private boolean mParsingIntercom = false;
	private boolean mParsingIntercom1to1 = false;
	/**
	 * Collects the one-to-one entries as "code:label" pairs joined by "|". It is cleared when its
	 * list starts and stored trimmed when the list ends.
	 */
	private String mIntercom1to1 = "";
	private boolean mParsingIntercom1toN = false;
	private String mIntercom1toN = "";
	/**
	 * Filled from the serviceCode data element of the intercom section. While it is empty, "##"
	 * items of the one-to-one list are dropped, so that data element must come before the list.
	 */
	private String mServiceCode = "";
	private String mGroupServiceCode = "";
	/**
	 * This flag and mDirectIntercomSupported must both be true for the intercom end tag to skip
	 * storing an empty serviceCode setting.
	 */
	private boolean mIntercom1To1Supported = false;
	private boolean mDirectIntercomSupported = false;

	// BLF Data
	private boolean mParsingBlf = false;
	private boolean mParsingBlfLines = false;

	// SCA
	private boolean mParsingSca = false;
	private boolean mParsingScaLines = false;

	/**
	 * Counts dns elements since the last dns_list start. It names servers dnsServer1, dnsServer2,
	 * and so on, and caps storage at four.
	 */
	private int mDnsCount = 0;

	/**
	 * Supplied by the parser; logError reads its current line and column to place each message in
	 * the XML.
	 */
	private Locator mLocator;

	// Name of the ext element currently being parsed
	private String parentNameContainer = "";

	/**
	 * Takes the path map, the data object to fill and the settings controller. No parsing state is
	 * touched here; the field initializers already set every flag to false.
	 */
	public ProvisioningCcsXmlHandler(ProvisioningMap provisioningMap, ProvisioningData provData, ISettingsCtrlActions settingsCtrl) {
		super();
		mProvMap = provisioningMap;
		mProvisioningData = provData;
		mSettingsCtrl = settingsCtrl;
	}

	public ProvisioningData getProvisioningData() {
		return mProvisioningData;
	}

	/**
	 * Later events write into the new object. An account already begun was created from the
	 * previous object and is still added to the new one's list when it closes.
	 */
	public void setProvisioningData(ProvisioningData provisioningData) {
		this.mProvisioningData = provisioningData;
	}

	/**
	 * SAX parsers hand over the locator before element events. logError relies on it to report
	 * positions.
	 */
	@Override
	public void setDocumentLocator(Locator locator) {
		this.mLocator = locator;
	}

	/**
	 * Dispatches on the element's local name, mostly ignoring case, although intercom_item and
	 * data are compared exactly. The first matching branch wins, so a name handled near the top is
	 * never seen by a later branch with the same name. Container names only set flags or reset
	 * counters. Leaf names read attributes and store values according to the flags currently set.
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (localName.equalsIgnoreCase("login_response")) {
			// Set login response flag
			mParsingLoginResponse = true;
		} else if (localName.equalsIgnoreCase("custom_quick_start_menu_items")) {
			// Set custom quick start menu items flag
			mParsingCustomQuickStartMenuItems = true;
		} else if (localName.equalsIgnoreCase("core_data_list")) {
			// Set core data flag
			mParsingCoreData = true;
		} else if (localName.equalsIgnoreCase("codec_list_wifi") || localName.equalsIgnoreCase("codec_list_audio_wifi")) {
			// Set wifi / audio codec flag
			mParsingWifiCodecs = true;
		} else if (localName.equalsIgnoreCase("codec_list_cell") || localName.equalsIgnoreCase("codec_list_audio_cell")) {
			// Set cell / audio codec flag
			mParsingCellCodecs = true;
		} else if (localName.equalsIgnoreCase("codec_list_video_wifi")) {
			// Set wifi video codecs flag
			mParsingWifiVideoCodecs = true;
		} else if (localName.equalsIgnoreCase("codec_list_video_cell")) {
			// Set cell video codecs flag
			mParsingCellVideoCodecs = true;
		} else if (localName.equalsIgnoreCase("codec_list_video")) {
			// A combined video list feeds both link types, so both flags are set and the codec
			// branch handles its codecs as video codecs.
			mParsingCellVideoCodecs = true;
			mParsingWifiVideoCodecs = true;
		} else if (localName.equalsIgnoreCase("intercom")) {
			mParsingIntercom = true;
		} else if (localName.equalsIgnoreCase("intercom_one_to_one_list")) {
			mParsingIntercom1to1 = true;
			// Starting each list empty keeps entries from an earlier list of the same kind out of
			// this one.
			mIntercom1to1 = "";
		} else if (localName.equalsIgnoreCase("intercom_group_list")) {
			mParsingIntercom1toN = true;
			mIntercom1toN = "";
		} else if (localName.equalsIgnoreCase("account_list")) {
			mAccListType = EAccListType.Regular;
			// A missing attribute gives false. A value that Variant cannot read as a boolean also
			// ends as false through the catch below.
			String removeNonProvisioned = attributes.getValue("remove_non_provisioned");
			try {
				boolean boolValue = (removeNonProvisioned != null && new Variant(Variant.EVariantType.eBoolean, removeNonProvisioned).getBoolean());
				mProvisioningData.setRemoveNonProvisionedAccounts(boolValue);
			} catch (Exception e) {
				mProvisioningData.setRemoveNonProvisionedAccounts(false);
			}
		} else if (localName.equalsIgnoreCase("bria_x_account_list")) {
			// Accounts in this list are later stored with hardwired true.
			mAccListType = EAccListType.BriaX;
		} else if (localName.equalsIgnoreCase("account")) {
			mParsingAccount = true;
			// The account is created through the data object's inner class, so it belongs to that
			// object. It is added to the accounts list only in endElement.
			mCurrentAccount = mProvisioningData.new AccountData();

			// Runs on the freshly created account, clearing both certificate key lists before any
			// cert_public_key element can fill them.
			resetAccountSettingsBeforeProcessing();

			// Add account type setting, defaulting to SIP in case of invalid protocol
			EAccountType accountType = EAccountType.Sip;
			// An unrecognised protocol makes valueOfIgnoreCase throw. The error is logged with its
			// XML position and the account keeps the SIP type.
			String protocol = attributes.getValue("protocol");
			if (protocol != null) {
				try {
					accountType = EAccountType.valueOfIgnoreCase(protocol);
				} catch (Exception e) {
					logError("Invalid account type \"" + protocol + "\". Defaulting to SIP.");
				}
			}
			// The type is stored as an ordinary "Account/type" data entry, so it travels with the
			// other account settings when they are applied.
			AbstractSettingValue value = EAccountSetting.Type.getType().getInstance();
			value.assign(accountType);
			mCurrentAccount.data.add(mProvisioningData.new Data("Account/type", value));

			// Add fake setting: account is Hardwired or not
			value = EAccountSetting.Hardwired.getType().getInstance();
			// True only while the enclosing list is bria_x_account_list.
			value.assign(mAccListType == EAccListType.BriaX);
			mCurrentAccount.data.add(mProvisioningData.new Data("Account/hardwired", value));

		} else if (localName.equalsIgnoreCase("rule_list")) {
			// The counter restarts so each rule list numbers its rules from 1. rulesListExist lets
			// later code tell an empty rule list apart from no list.
			mCurrentRule = 0;
			if (mCurrentAccount != null) {
				mCurrentAccount.rulesListExist = true;
			}
		} else if (localName.equalsIgnoreCase("cert_public_key_list")) {
			// Every list defaults to required. Only type="accepted", in any case, switches the
			// following keys to the accepted list.
			mCertListType = 1;
			String type = attributes.getValue("type");
			if (type != null && type.equalsIgnoreCase("accepted")) {
				mCertListType = 2;
			}
		} else if (localName.equalsIgnoreCase("ext_list")) {
			// Set ext list data flag
			mParsingExtList = true;
		} else if (localName.equalsIgnoreCase("ext")) {
			mParsingExt = true;
			// The ext name is kept until the ext end tag. Data and rule elements inside it build
			// their setting names from it.
			parentNameContainer = attributes.getValue("name");
			if (BROADWORKS.equals(parentNameContainer)) {
				String boolValue = attributes.getValue("enabled");
				if ("true".equals(boolValue)) {
					mProvisioningData.setBroadworksEnabled(true);
				}
			}
		} else if (localName.equalsIgnoreCase("app_data_list")) {
			// Set app data flag
			mParsingAppData = true;
		} else if (localName.equalsIgnoreCase("gui_behaviour_list")) {
			// Set gui behaviours flag
			mParsingGuiBehaviours = true;
		} else if (localName.equalsIgnoreCase("gui_data_list")) {
			// Set gui data flag
			mParsingGuiData = true;
		} else if (localName.equalsIgnoreCase("ldap_data_list")) {
			// Set ldap data flag
			mParsingLdapData = true;
		} else if (localName.equalsIgnoreCase("ldap_map_list")) {
			// Set ldap map list flag
			mParsingLdapMap = true;
		} else if (localName.equalsIgnoreCase("capability_list")) {
			// Set capability setting flag
			mParsingCapabilitiesList = true;
		} else if (localName.equalsIgnoreCase("gui_view")) {
			mParsingGuiView = true;
			String name = attributes.getValue("name");
			String value = attributes.getValue("hide");
			// Numbered view variants share one element-key prefix. For example,
			// "GuiViewAccountAdvanced2" maps to "GuiViewAccountAdvanced". The longer prefixes are
			// tested first because "GuiViewAccount" is also a prefix of the other two.
			String mapName = name;
			if (name.startsWith("GuiViewAccountFeatures")) {
				mapName = "GuiViewAccountFeatures";
			} else if (name.startsWith("GuiViewAccountAdvanced")) {
				mapName = "GuiViewAccountAdvanced";
			} else if (name.startsWith("GuiViewAccount")) {
				mapName = "GuiViewAccount";
			}

			// Reusing a view already known by name lets a second gui_view element add elements to
			// it instead of starting over.
			mCurrentGuiView = mProvisioningData.getGuiView(name);

			if (mCurrentGuiView == null) {
				// A missing hide attribute passes null, which leaves the view's hidden state unset
				// rather than false.
				mCurrentGuiView = mProvisioningData.new GuiView(name, mapName, (value != null ? new Variant(Variant.EVariantType.eBoolean, value).getBoolean() : null));
			}

		} else if (localName.equalsIgnoreCase("status")) {
			String value;

			value = attributes.getValue("success");
			Log.d(LOG_TAG, "success " + value);

			// The status element is handled wherever it appears. The error text is only
			// overwritten when the attribute is present.
			mProvisioningData.getLoginResponse().success = new Variant(Variant.EVariantType.eBoolean, value).getBoolean();

			value = attributes.getValue("error_text");
			Log.d(LOG_TAG, "error_text " + value);

			if (value != null)
				mProvisioningData.getLoginResponse().errorText = new Variant(Variant.EVariantType.eString, value).getString();
		} else if (localName.equals("intercom_item")) {
			// The value form is "to##from". For example, with service code "*55", the items
			// "7##Reception" and "8##Office" build "*557:Reception|*558:Office". Values without
			// "##" are ignored.
			String value = attributes.getValue("value");
			if (value != null) {
				int pos = value.indexOf("##");
				if (pos > -1) {// we have intercom 1 to 1
					String toIntercom = value.substring(0, pos);
					// An empty part before "##" inside the one-to-one list only marks direct
					// intercom support and adds no entry.
					if (toIntercom.equals("")) {
						if (mParsingIntercom1to1) {
							mDirectIntercomSupported = true;
						}
					} else {
						String fromIntercom = value.substring(pos + 2);
						if (mParsingIntercom1to1 && !mServiceCode.equals("")) {
							if (mIntercom1to1.equals("")) {
								mIntercom1to1 = mServiceCode + toIntercom + ":" + fromIntercom;
							} else {
								mIntercom1to1 = mIntercom1to1 + "|" + mServiceCode + toIntercom + ":" + fromIntercom;
							}
						} else if (mParsingIntercom1toN && !mGroupServiceCode.equals("")) {
							if (mIntercom1toN.equals("")) {
								mIntercom1toN = mGroupServiceCode + toIntercom + ":" + fromIntercom;
							} else {
								mIntercom1toN = mIntercom1toN + "|" + mGroupServiceCode + toIntercom + ":" + fromIntercom;
							}
						}
					}
				}
			} else {
				// The second form gives the code and label directly. For example, service_code
				// "401" with label "Lobby" appends "401:Lobby", and items with a missing or empty
				// code are skipped.
				String serviceCode = attributes.getValue("service_code");
				String label = attributes.getValue("label");
				if (serviceCode != null && !serviceCode.equals("")) {
					if (mParsingIntercom1to1) {
						if (mIntercom1to1.equals("")) {
							mIntercom1to1 = serviceCode + ":" + label;
						} else {
							mIntercom1to1 = mIntercom1to1 + "|" + serviceCode + ":" + label;
						}
					} else if (mParsingIntercom1toN) {
						if (mIntercom1toN.equals("")) {
							mIntercom1toN = serviceCode + ":" + label;
						} else {
							mIntercom1toN = mIntercom1toN + "|" + serviceCode + ":" + label;
						}
					}
				}
			}

		} else if (localName.equals("data")) {
			// The data branches are tried in a fixed order: intercom, BLF, SCA, login response,
			// core, account, account ext, LDAP, app data, GUI data, ext list. This order sets
			// precedence when several flags are set at once, so for example data inside BLF never
			// reaches the core data branch.
			String name = attributes.getValue("name");
			String value = attributes.getValue("value");

			// Handle parsing of intercom data
			if (mParsingIntercom) {
				if (name.equalsIgnoreCase("serviceCode")) {
					mServiceCode = value;
				} else if (name.equalsIgnoreCase("groupServiceCode")) {
					mGroupServiceCode = value;
				} else if (name.equalsIgnoreCase("oneToOneIntercomAvailable")) {
					if (value.equalsIgnoreCase("true"))
						mIntercom1To1Supported = true;
				}
				// Every intercom data element, including serviceCode itself, is also stored as a
				// core setting when the map knows its path.
				ESetting setting = mProvMap.getSetting("CoreData/Intercom/" + name);
				if (setting != null) {
					try {
						AbstractSettingValue settingValue = setting.getType().getInstance();
						value = preProcessSettingValue(setting, value);
						// Encrypted strings take the raw text through assign. Every other type
						// parses the preprocessed text with deserialize, which is why string and
						// enum values arrive quoted.
						if (settingValue instanceof SettingEncryptedString) {
							settingValue.assign(value);
						} else {
							settingValue.deserialize(value);
						}
						mProvisioningData.getCoreData().data.add(mProvisioningData.new Data("CoreData/Intercom/" + name, settingValue));
					} catch (Exception e) {
						// A value that fails to convert is logged with its position and left out.
						// Parsing carries on with the next element.
						logError("Invalid value (Intercom) \"" + value + "\" for setting \"" + setting.getName() + "\".");
					}
				}
			} else if (mParsingBlf) {
				ESetting setting = mProvMap.getSetting("CoreData/BLF/" + name);
				if (setting != null) {
					try {
						AbstractSettingValue settingValue = setting.getType().getInstance();
						value = preProcessSettingValue(setting, value);
						if (settingValue instanceof SettingEncryptedString) {
							settingValue.assign(value);
						} else {
							settingValue.deserialize(value);
						}
						mProvisioningData.getCoreData().data.add(mProvisioningData.new Data("CoreData/BLF/" + name, settingValue));
					} catch (Exception e) {
						logError("Invalid value (BLF) \"" + value + "\" for setting \"" + setting.getName() + "\".");
					}
				}
			} else if (mParsingSca) {
				ESetting setting = mProvMap.getSetting("CoreData/SCA/" + name);
				if (setting != null) {
					try {
						AbstractSettingValue settingValue = setting.getType().getInstance();
						value = preProcessSettingValue(setting, value);
						if (settingValue instanceof SettingEncryptedString) {
							settingValue.assign(value);
						} else {
							settingValue.deserialize(value);
						}
						mProvisioningData.getCoreData().data.add(mProvisioningData.new Data("CoreData/SCA/" + name, settingValue));
					} catch (Exception e) {
						logError("Invalid value (SCA) \"" + value + "\" for setting \"" + setting.getName() + "\".");
					}
				}
			} else if (mParsingLoginResponse) {
				// Login response fields are matched by name ignoring case and written straight
				// into the response object. Names not listed here are ignored.
				if (name.equalsIgnoreCase("licensekey")) {
					mProvisioningData.getLoginResponse().licenseKey = new Variant(Variant.EVariantType.eString, value).getString();
				} else if (name.equalsIgnoreCase("maximumSubscribers")) {
					mProvisioningData.getLoginResponse().maximumSubscribers = new Variant(Variant.EVariantType.eInt, value).getInt();
				} else if (name.equalsIgnoreCase("refreshTimeValue")) {
					mProvisioningData.getLoginResponse().refreshTimeValue = new Variant(Variant.EVariantType.eString, value).getString();
				} else if (name.equalsIgnoreCase("refreshURL")) {
					mProvisioningData.getLoginResponse().refreshUrl = new Variant(Variant.EVariantType.eString, value).getString();
				} else if (name.equalsIgnoreCase("logoutOnRefreshFailure")) {
					mProvisioningData.getLoginResponse().logoutOnRefreshFailure = new Variant(Variant.EVariantType.eBoolean, value).getBoolean();
				} else if (name.equalsIgnoreCase("loginExpirationGracePeriod")) {
					mProvisioningData.getLoginResponse().loginExpirationGracePeriod = new Variant(Variant.EVariantType.eString, value).getString();
				} else if (name.equalsIgnoreCase("userProfile")) {
					mProvisioningData.getLoginResponse().userProfile = new Variant(Variant.EVariantType.eString, value).getString();
				}
			} else if (mParsingCoreData && !mParsingAccount && !mParsingLdapData) {
				// Account and LDAP data are excluded here so that they reach their own branches
				// even while core_data_list is still open.
				ESetting setting = mProvMap.getSetting("CoreData/" + name);
				if (setting != null) {
					try {
						AbstractSettingValue settingValue = setting.getType().getInstance();
						value = preProcessSettingValue(setting, value);
						if (settingValue instanceof SettingEncryptedString) {
							settingValue.assign(value);
						} else {
							settingValue.deserialize(value);
						}
						mProvisioningData.getCoreData().data.add(mProvisioningData.new Data("CoreData/" + name, settingValue));
					} catch (Exception e) {
						logError("Invalid value \"" + value + "\" for setting \"" + setting.getName() + "\".");
					}
				}
			} else if (mParsingAccount && !mParsingExtList) {
				// An account path can resolve to a general setting or to an account setting. Each
				// kind uses its own preProcessSettingValue overload before the value is stored.
				Object setting = mProvMap.get("Account/" + name);
				if (setting != null) {
					try {
						// First create default prov settings
						AbstractSettingValue settingValue = null;
						if (setting instanceof ESetting) {
							settingValue = ((ESetting) setting).getType().getInstance();
							value = preProcessSettingValue((ESetting) setting, value);

						} else if (setting instanceof EAccountSetting) {
							settingValue = ((EAccountSetting) setting).getType().getInstance();
							value = preProcessSettingValue((EAccountSetting) setting, value);
						}

						// Assign & Add to Current Account List
						if (settingValue instanceof SettingEncryptedString) {
							settingValue.assign(value);
						} else {
							// Regular Parse
							settingValue.deserialize(value);
						}
						mCurrentAccount.data.add(mProvisioningData.new Data("Account/" + name, settingValue));
					} catch (Exception e) {
						if (setting instanceof ESetting) {
							logError("Invalid value \"" + value + "\" for setting \"" + ((ESetting) setting).getName() + "\".");
						} else if (setting instanceof EAccountSetting) {
							logError("Invalid value \"" + value + "\" for account setting \"" + ((EAccountSetting) setting).getName() + "\".");
						}
					}
				}
			} else if (mParsingAccount && mParsingExt) {
				// The ext name prefixes the setting. For example, ext "broadworks" with data
				// "userId" becomes "Account/broadworks_userId".
				String settingName = "Account/" + parentNameContainer + "_" + name;
				EAccountSetting setting = mProvMap.getAccSetting(settingName);
				if (setting != null) {
					// Detect GenbandMobileDn is being provisioned but it's empty. If Provisioning's
					// GenbandMobileDn is empty and device has valid settings value - then for this session
					// device is deprovisioned.
					if (setting == EAccountSetting.GenbandMobileDn && !TextUtils.isEmpty(value)) {
						mCurrentAccount.mobileDnProvisioned = true;
					}

					if (setting == EAccountSetting.GenbandMobileDn && TextUtils.isEmpty(value)) {
						// do nothing. Just keep going without adding setting to provisioning data.
						return;
					}

					try {
						AbstractSettingValue settingValue = setting.getType().getInstance();
						value = preProcessSettingValue(setting, value);
						// Account ext values always go through deserialize, with no
						// encrypted-string case.
						settingValue.deserialize(value);
						mCurrentAccount.data.add(mProvisioningData.new Data(settingName, settingValue));
					} catch (Exception e) {
						logError("Invalid value \"" + value + "\" for account setting \"" + setting.getName() + "\".");
					}
				}
			} else if (mParsingLdapData) {
				if (mParsingLdapMap) {
					// In a map list, the value attribute names the setting, and the filter
					// attribute is what is deserialized into it.
					ESetting setting = mProvMap.getSetting("LdapData/" + value);
					if (setting != null) {
						try {
							String filter = attributes.getValue("filter");
							AbstractSettingValue settingValue = setting.getType().getInstance();
							value = preProcessSettingValue(setting, value);
							settingValue.deserialize(filter);
							mProvisioningData.getLdapData().add(mProvisioningData.new Data("LdapData/" + attributes.getValue("value"), settingValue));
						} catch (Exception e) {
							logError("Invalid value \"" + value + "\" for setting \"" + setting.getName() + "\".");
						}
					}
				} else {
					ESetting setting = mProvMap.getSetting("LdapData/" + name);
					if (setting != null) {
						try {
							AbstractSettingValue settingValue = setting.getType().getInstance();
							value = preProcessSettingValue(setting, value);
							if (settingValue instanceof SettingEncryptedString) {
								settingValue.assign(value);
							} else {
								settingValue.deserialize(value);
							}
							mProvisioningData.getLdapData().add(mProvisioningData.new Data("LdapData/" + name, settingValue));
						} catch (Exception e) {
							logError("Invalid value \"" + value + "\" for setting \"" + setting.getName() + "\".");
						}
					}
				}
			} else if (mParsingAppData && !mParsingExtList) {
				String fullName = "AppData/" + name;
				ESetting setting = mProvMap.getSetting(fullName);
				if (setting != null) {
					try {
						// The value object already stored under the same path is reused and the
						// map entry replaced, so a repeated name keeps one entry and the last
						// value wins.
						ProvisioningData.Data oldData = mProvisioningData.getAppData().get(fullName);
						AbstractSettingValue settingValue = oldData != null ? oldData.value : null;
						settingValue = settingValue == null ? setting.getType().getInstance() : settingValue;
						value = preProcessSettingValue(setting, value);

						// Assign & Add to Current App Data List

						if (settingValue instanceof SettingEncryptedString) {
							settingValue.assign(value);
						} else {
							// Regular Parse
							settingValue.deserialize(value);
						}

						mProvisioningData.getAppData().put(fullName, mProvisioningData.new Data(fullName, settingValue));

					} catch (Exception e) {
						logError("Invalid value \"" + value + "\" for setting \"" + setting.getName() + "\".");
					}
				} else {
					// When no general setting matches, the same AppData path is tried as an
					// account setting, still stored in the app data map.
					EAccountSetting accSet = mProvMap.getAccSetting(fullName);
					if (accSet != null) {
						try {
							AbstractSettingValue settingValue = accSet.getType().getInstance();
							value = preProcessSettingValue(accSet, value);
							settingValue.deserialize(value);
							mProvisioningData.getAppData().put(fullName, mProvisioningData.new Data(fullName, settingValue));

						} catch (Exception e) {
							logError("Invalid value \"" + value + "\" for account setting \"" + accSet.getName() + "\".");
						}
					}
				}
			} else if (mParsingGuiData) {
				ESetting setting = mProvMap.getSetting("GuiData/" + name);
				if (setting != null) {
					try {
						AbstractSettingValue settingValue = setting.getType().getInstance();
						value = preProcessSettingValue(setting, value);
						if (settingValue instanceof SettingEncryptedString) {
							settingValue.assign(value);
						} else {
							settingValue.deserialize(value);
						}
						mProvisioningData.getGuiData().add(mProvisioningData.new Data("GuiData/" + name, settingValue));
					} catch (Exception e) {
						logError("Invalid value \"" + value + "\" for setting \"" + setting.getName() + "\".");
					}
				}
			} else if (mParsingExtList && mParsingExt) {
				// For example, ext "foo" with data "bar" is stored as "AppData/foo_bar", replacing
				// any earlier entry under that key.
				String settingName = "AppData/" + parentNameContainer + "_" + name;
				ESetting setting = mProvMap.getSetting(settingName);
				if (setting != null) {
					try {
						AbstractSettingValue settingValue = setting.getType().getInstance();
						value = preProcessSettingValue(setting, value);

						// Assign & Add to Current App Data List
						if (settingValue instanceof SettingEncryptedString) {
							settingValue.assign(value);
						} else {
							// Regular Parse
							settingValue.deserialize(value);
						}

						mProvisioningData.getAppData().put(settingName, mProvisioningData.new Data(settingName, settingValue));

						Log.d(LOG_TAG, "Parsing EXT: " + name + " = " + value);
					} catch (Exception e) {
						logError("Invalid value \"" + value + "\" for setting \"" + setting.getName() + "\".");
					}
				} else {
					EAccountSetting setting2 = mProvMap.getAccSetting(settingName);
					if (setting2 != null) {
						try {
							AbstractSettingValue settingValue = setting2.getType().getInstance();
							value = preProcessSettingValue(setting2, value);
							settingValue.deserialize(value);
							mProvisioningData.getAppData().put(settingName, mProvisioningData.new Data(settingName, settingValue));
						} catch (Exception e) {
							logError("Invalid value \"" + value + "\" for account setting \"" + setting2.getName() + "\".");
						}
					}
				}
			}
		} else if (localName.equalsIgnoreCase("codec")) {
			// Each attribute is parsed on its own, so one bad value keeps that attribute's
			// default: enabled false, pt null, prio 0. The codec is still added.
			String name = attributes.getValue("name");
			String value1 = attributes.getValue("enabled");
			String value2 = attributes.getValue("prio");
			String value3 = attributes.getValue("pt");

			boolean enabled = false;
			Integer pt = null;
			int prio = 0;
			try {
				enabled = new Variant(Variant.EVariantType.eBoolean, value1).getBoolean();
			} catch (Exception e) {
				logError("Invalid enabled attribute value for codec: " + name);
			}
			try {
				pt = (value3 != null ? new Variant(Variant.EVariantType.eInt, value3).getInt() : null);
			} catch (Exception e) {
				Log.w(LOG_TAG, "Invalid (or not provided) pt attribute value for codec: " + name);
			}
			try {
				prio = new Variant(Variant.EVariantType.eInt, value2).getInt();
			} catch (Exception e) {
				Log.w(LOG_TAG, "Invalid (or not provided) prio attribute value for codec: " + name);
			}

			// Add the codec, or for video lists update an already known codec
			if (mParsingWifiCodecs) {
				// Audio codecs are always appended, so a name repeated within a list yields two
				// entries.
				mProvisioningData.getCoreData().codecs.add(mProvisioningData.new Codec("CoreData/CodecWifi/" + name, enabled, prio, pt));
			} else if (mParsingCellCodecs) {
				mProvisioningData.getCoreData().codecs.add(mProvisioningData.new Codec("CoreData/CodecCell/" + name, enabled, prio, pt));
			} else if (mParsingWifiVideoCodecs || mParsingCellVideoCodecs) {
				ProvisioningData.Codec codec = null;
				// The search runs over all codecs, audio ones included, matching by name suffix. A
				// video codec named like an earlier codec only ORs its enabled flag into the first
				// match, and its prio and pt are not applied.
				Iterator<ProvisioningData.Codec> i = mProvisioningData.getCoreData().codecs.iterator();
				while (i.hasNext()) {
					codec = i.next();
					if (codec.name.endsWith(name)) break;
					else codec = null;
				}
				// With both video flags set, as from codec_list_video, a new codec is added to the
				// wifi list only.
				if (codec == null) {
					if (mParsingWifiVideoCodecs) {
						mProvisioningData.getCoreData().codecs.add(mProvisioningData.new Codec("CoreData/CodecWifi/" + name, enabled, prio, pt));
					} else if (mParsingCellVideoCodecs) {
						mProvisioningData.getCoreData().codecs.add(mProvisioningData.new Codec("CoreData/CodecCell/" + name, enabled, prio, pt));
					}
				} else codec.enabled = codec.enabled || enabled;
			}
		} else if (localName.equalsIgnoreCase("rule")) {
			// Increment current rule number and generate unique setting name
			mCurrentRule++;
			// For example, the third rule inside ext "foo" is named "Account/foo_Rule3". Outside
			// an ext it is "Account/Rule3".
			String fullName = "";
			if (!mParsingExt) {
				fullName = "Account/Rule" + mCurrentRule;
			} else {
				fullName = "Account/" + parentNameContainer + "_Rule" + mCurrentRule;
			}
			// Save setting data
			String name = attributes.getValue("name");
			// Missing match, remove and add attributes become empty strings. The name is passed as
			// read and may be null.
			String match = attributes.getValue("match");
			if (match == null) {
				match = "";
			}
			String remove = attributes.getValue("remove");
			if (remove == null) {
				remove = "";
			}
			String add = attributes.getValue("add");
			if (add == null) {
				add = "";
			}
			attributes.getValue("numberToTest");

			// Rules attach to the open account and keep document order.
			ProvisioningData.AccountData.Rule rule = mCurrentAccount.new Rule(fullName, name, match, remove, add);
			mCurrentAccount.rules.add(rule);
		} else if (localName.equalsIgnoreCase("cert_public_key")) {
			// Save data
			String value = attributes.getValue("value");
			// Empty or missing keys are skipped. The list type comes from the enclosing
			// cert_public_key_list.
			if (!TextUtils.isEmpty(value) && mCertListType == 1) {
				mCurrentAccount.certPublicKeysRequired.add(value);
			} else if (!TextUtils.isEmpty(value) && mCertListType == 2) {
				mCurrentAccount.certPublicKeysAccepted.add(value);
			}
		} else if (localName.equalsIgnoreCase("sip_header")) {
			// Save data
			String headers = attributes.getValue("headers");
			String action = attributes.getValue("action");
			String methods = attributes.getValue("methods");
			String name = attributes.getValue("name");
			String value = attributes.getValue("value");

			// Attributes are passed as read; absent ones are null.
			ProvisioningData.AccountData.CustomSipHeader header = mCurrentAccount.new CustomSipHeader(headers, action, methods, name, value);
			mCurrentAccount.customSipHeaderList.add(header);
		} else if (localName.equalsIgnoreCase("capability")) {
			if (mParsingCapabilitiesList) {
				String name = attributes.getValue("name");
				String value = attributes.getValue("value");

				AbstractSettingValue setting = null;
				// Every capability element of the account merges into one "Account/capabilities"
				// entry.
				String settingName = "Account/capabilities";
				EAccountSetting accSetting = mProvMap.getAccSetting(settingName);
				if (accSetting != null) {
					try {
						// Reusing the stored value accumulates entries. For example, capabilities
						// a=1 then b=2 give the list [[a,1],[b,2]].
						ProvisioningData.Data settingData = mCurrentAccount.getData(settingName);
						setting = settingData != null ? settingData.value : accSetting.getType().getInstance();
						// Extension for processing of List<String[]>
						if (accSetting == EAccountSetting.CapabilityList) {
							// The stored value is read back as a list of name/value pairs; a null
							// result starts a new list.
							List<String[]> list = (List) setting.convert(null, List.class, String[].class, null);
							if (list == null) list = new ArrayList<String[]>();
							list.add(new String[]{name, value});
							setting.assign(list);
						}
						// An existing entry is updated in place, so the account never holds two
						// capabilities entries.
						if (settingData != null) {
							settingData.value = setting;
						} else {
							mCurrentAccount.data.add(mProvisioningData.new Data(settingName, setting));
						}
					} catch (Exception e) {
						logError("Error parsing capability - name: " + name + " value: " + value);
					}
				}
			}
		} else if (localName.equalsIgnoreCase("gui_behaviour")) {
			if (mParsingGuiBehaviours) {
				String name = attributes.getValue("name");
				String value = attributes.getValue("value");
				// Behaviour values skip preProcessSettingValue, so string values must already be
				// in the form deserialize accepts.
				ESetting setting = mProvMap.getSetting("GuiBehaviour/" + name);
				if (setting != null) {
					try {
						AbstractSettingValue settingValue = setting.getType().getInstance();
						if (settingValue instanceof SettingEncryptedString) {
							settingValue.assign(value);
						} else {
							settingValue.deserialize(value);
						}
						mProvisioningData.getGuiBehaviours().add(mProvisioningData.new Data("GuiBehaviour/" + name, settingValue));
					} catch (Exception e) {
						logError("Invalid value \"" + value + "\" for setting \"" + setting.getName() + "\".");
					}
				}
			}
		} else if (localName.equalsIgnoreCase("elem")) {
			if (mParsingGuiView) {
				String elemName = attributes.getValue("name");
				String hide = attributes.getValue("hide");
				String ro = attributes.getValue("ro");
				// Element names are prefixed with the view's map name. For example, elem
				// "Password" in "GuiViewAccount3" becomes "GuiViewAccount/Password", shared by all
				// numbered variants.
				elemName = mCurrentGuiView.mapName + "/" + elemName;
				try {
					if (mCurrentGuiView != null) {
						mCurrentGuiView.elements.add(mProvisioningData.new GuiElement(elemName, hide != null ? new Variant(Variant.EVariantType.eBoolean, hide).getBoolean() : null,
								ro != null ? new Variant(Variant.EVariantType.eBoolean, ro).getBoolean() : null));
					}
				} catch (Exception e) {
					logError("Invalid value for \"hide\" or \"ro\" attribute for gui view element \"" + elemName + "\".");
				}
			}
		} else if (localName.equalsIgnoreCase("ext")) {
		} else if (localName.equalsIgnoreCase("ldap_map")) {
			if (mParsingLdapMap) {
				String name = attributes.getValue("value");
				String value = attributes.getValue("name");
				// Here the local name holds the value attribute and the local value holds the name
				// attribute. Two entries are written: the filter under "LdapData/" and the value
				// attribute under "LdapMapData/", both keyed by the name attribute.
				ESetting setting = mProvMap.getSetting("LdapData/" + value);
				ESetting mapSetting = mProvMap.getSetting("LdapMapData/" + value);
				if (setting != null) {
					try {
						String filter = attributes.getValue("filter");
						AbstractSettingValue settingValue = setting.getType().getInstance();
						settingValue.deserialize(filter);
						mProvisioningData.getLdapData().add(mProvisioningData.new Data("LdapData/" + value, settingValue));

						settingValue = mapSetting.getType().getInstance();
						settingValue.deserialize(name);
						mProvisioningData.getLdapData().add(mProvisioningData.new Data("LdapMapData/" + value, settingValue));

					} catch (Exception e) {
						logError("Invalid value \"" + value + "\" for setting \"" + setting.getName() + "\".");
					}
				}
			}
		} else if (localName.equalsIgnoreCase("dns_list")) {
			// Restarting the count gives each account's list servers numbered from 1. dnsListExist
			// records that a list was present even if it holds no servers.
			mParsingDns = true;
			mDnsCount = 0;
			if (mCurrentAccount != null) {
				mCurrentAccount.dnsListExist = true;
			}
		} else if (localName.equalsIgnoreCase("dns")) {
			mDnsCount++;
			String settingName = "Account/dnsServer" + mDnsCount;
			String value = attributes.getValue("value");

			ProvisioningData.AccountData.DnsServer server = mCurrentAccount.new DnsServer(settingName, value);
			// Only the first four servers inside the list are kept, named dnsServer1 to
			// dnsServer4. Later ones are counted and dropped.
			if (mParsingDns && mDnsCount < 5) {
				mCurrentAccount.dnsServers.add(server);
			}
		} else if (localName.equalsIgnoreCase("busy_lamp_field")) {
			mParsingBlf = true;
		} else if (localName.equalsIgnoreCase("shared_call_appearance")) {
			mParsingSca = true;
		} else if (localName.equalsIgnoreCase("remote_line_list")) {
			// When both sections are open, BLF takes precedence. endElement mirrors this when the
			// list closes.
			if (mParsingBlf) {
				mParsingBlfLines = true;
			} else if (mParsingSca) {
				mParsingScaLines = true;
			}
		} else if (localName.equalsIgnoreCase("monitored_line")) {
			String value = attributes.getValue("value");
			if (mParsingBlfLines) {
				mProvisioningData.getCoreData().blfLines.add(value);
			} else if (mParsingScaLines) {
				mProvisioningData.getCoreData().scaLines.add(value);
			}
		} else if (mParsingCustomQuickStartMenuItems && localName.equalsIgnoreCase("item")) {
			// Items are recognised only inside the quick start list, and this branch is checked
			// last, so any element name matched earlier never reaches it.
			CustomQuickStartMenuItem item = new CustomQuickStartMenuItem();
			item.displayText = attributes.getValue("display_text");
			item.code = attributes.getValue("code");
			// Boolean.valueOf yields true only for "true" in any case; a missing or other value
			// gives false.
			item.showDtmf = Boolean.valueOf(attributes.getValue("show_dtmf"));
			item.icon = attributes.getValue("icon");
			mCustomQuickStartMenuItems.add(item);
		}
	}

	/**
	 * Reset some internal data BEFORE processing (parsing) account settings.
	 */
	private void resetAccountSettingsBeforeProcessing() {
		// Clear what-ever account have
		if (mCurrentAccount != null) {
			// Called right after a new AccountData is created, so it only ever clears that new
			// object's lists.
			mCurrentAccount.certPublicKeysRequired.clear();
			mCurrentAccount.certPublicKeysAccepted.clear();
		}
	}

	/**
	 * Mirrors startElement with case-insensitive names: it turns flags off and commits objects
	 * collected inside the closing element.
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (localName.equalsIgnoreCase("login_response")) {
			mParsingLoginResponse = false;
		} else if (localName.equalsIgnoreCase("custom_quick_start_menu_items")) {
			mParsingCustomQuickStartMenuItems = false;
			// Every item gathered by this handler is stored as one app data value, replacing any
			// earlier entry. The item list field is not emptied here.
			AbstractSettingValue value = ESetting.CustomQuickStartMenuItems.getType().getInstance();
			value.assign(mCustomQuickStartMenuItems);
			ProvisioningData.Data quickStartMenuData = mProvisioningData.new Data("AppData/customQuickStartMenuItems", value);
			mProvisioningData.getAppData().put("AppData/customQuickStartMenuItems", quickStartMenuData);
		} else if (localName.equalsIgnoreCase("core_data_list")) {
			mParsingCoreData = false;
		} else if (localName.equalsIgnoreCase("codec_list_wifi") || localName.equalsIgnoreCase("codec_list_audio_wifi")) {
			mParsingWifiCodecs = false;
		} else if (localName.equalsIgnoreCase("codec_list_cell") || localName.equalsIgnoreCase("codec_list_audio_cell")) {
			mParsingCellCodecs = false;
		} else if (localName.equalsIgnoreCase("codec_list_video_wifi")) {
			mParsingWifiVideoCodecs = false;
		} else if (localName.equalsIgnoreCase("codec_list_video_cell")) {
			mParsingCellVideoCodecs = false;
		} else if (localName.equalsIgnoreCase("codec_list_video")) {
			mParsingWifiVideoCodecs = false;
			mParsingCellVideoCodecs = false;
		} else if (localName.equalsIgnoreCase("intercom")) {
			mParsingIntercom = false;
			// process 1 to 1 intercom availability
			if (mDirectIntercomSupported && mIntercom1To1Supported) {
				// With both direct and one-to-one support signalled, nothing more is stored.
				// Otherwise an empty serviceCode setting is added after any provided value.
				return;
			}
			// The empty string is preprocessed too; for a string-typed setting it becomes a pair
			// of quotes before deserialize.
			ESetting setting = mProvMap.getSetting("CoreData/Intercom/serviceCode");
			if (setting != null) {
				String value = "";
				try {
					AbstractSettingValue settingValue = setting.getType().getInstance();
					value = preProcessSettingValue(setting, "");
					if (settingValue instanceof SettingEncryptedString) {
						settingValue.assign(value);
					} else {
						settingValue.deserialize(value);
					}
					mProvisioningData.getCoreData().data.add(mProvisioningData.new Data("CoreData/Intercom/serviceCode", settingValue));
				} catch (Exception e) {
					logError("Invalid value (Intercom) \"" + value + "\" for setting \"" + setting.getName() + "\".");
				}
			}

		} else if (localName.equalsIgnoreCase("intercom_one_to_one_list")) {
			mParsingIntercom1to1 = false;
			// Trimmed text is stored, for example "*557:Reception|*558:Office". An empty list
			// stores an empty value.
			mIntercom1to1 = mIntercom1to1.trim();
			ESetting setting = mProvMap.getSetting("CoreData/Intercom/intercomIntercomIndexMap");
			final String defaultValue = mIntercom1to1;
			String value = defaultValue;
			if (setting != null) {
				try {
					AbstractSettingValue settingValue = setting.getType().getInstance();
					value = preProcessSettingValue(setting, value);
					if (settingValue instanceof SettingEncryptedString) {
						settingValue.assign(value);
					} else {
						settingValue.deserialize(value);
					}
					mProvisioningData.getCoreData().data.add(mProvisioningData.new Data("CoreData/Intercom/intercomIntercomIndexMap", settingValue));
				} catch (Exception e) {
					logError("Invalid value (Intercom) \"" + value + "\" for setting \"" + setting.getName() + "\".");
				}
			}

		} else if (localName.equalsIgnoreCase("intercom_group_list")) {
			mParsingIntercom1toN = false;
			mIntercom1toN = mIntercom1toN.trim();
			ESetting setting = mProvMap.getSetting("CoreData/Intercom/intercomGroupIntercomIndexMap");
			final String defaultValue = mIntercom1toN;
			String value = defaultValue;
			if (setting != null) {
				try {
					AbstractSettingValue settingValue = setting.getType().getInstance();
					value = preProcessSettingValue(setting, value);
					if (settingValue instanceof SettingEncryptedString) {
						settingValue.assign(value);
					} else {
						settingValue.deserialize(value);
					}
					mProvisioningData.getCoreData().data.add(mProvisioningData.new Data("CoreData/Intercom/intercomGroupIntercomIndexMap", settingValue));
				} catch (Exception e) {
					logError("Invalid value (Intercom) \"" + value + "\" for setting \"" + setting.getName() + "\".");
				}
			}
		} else if (localName.equalsIgnoreCase("account")) {
			mParsingAccount = false;
			// The account joins the list only at its end tag, after all nested settings, rules and
			// servers have been collected.
			mProvisioningData.getAccounts().add(mCurrentAccount);
		} else if (localName.equalsIgnoreCase("rule_list")) {
			// Resetting here too keeps a rule outside any list from continuing the previous
			// numbering.
			mCurrentRule = 0;
		} else if (localName.equalsIgnoreCase("cert_public_key_list")) {
			mCertListType = 1;
		} else if (localName.equalsIgnoreCase("ext_list")) {
			// Unset ext list data flag
			mParsingExtList = false;
		} else if (localName.equalsIgnoreCase("ext")) {
			mParsingExt = false;
			// Clearing the name keeps later rules and data outside this ext from being prefixed
			// with it.
			parentNameContainer = "";
		} else if (localName.equalsIgnoreCase("app_data_list")) {
			// Unset app data flag
			mParsingAppData = false;
		} else if (localName.equalsIgnoreCase("gui_behaviour_list")) {
			// Unset gui behaviours flag
			mParsingGuiBehaviours = false;
		} else if (localName.equalsIgnoreCase("gui_data_list")) {
			// Unset gui data flag
			mParsingGuiData = false;
		} else if (localName.equalsIgnoreCase("ldap_data_list")) {
			// Unset ldap data flag
			mParsingLdapData = false;
		} else if (localName.equalsIgnoreCase("ldap_map_list")) {
			// Unset ldap map flag
			mParsingLdapMap = false;
		} else if (localName.equalsIgnoreCase("capability_list")) {
			// Unset capability flag
			mParsingCapabilitiesList = false;
		} else if (localName.equalsIgnoreCase("gui_view")) {
			mParsingGuiView = false;
			// The view is added to the list when its end tag arrives, after all its elem children.
			mProvisioningData.getGuiViews().add(mCurrentGuiView);
		} else if (localName.equalsIgnoreCase("dns_list")) {
			mParsingDns = false;
		} else if (localName.equalsIgnoreCase("busy_lamp_field")) {
			mParsingBlf = false;
		} else if (localName.equalsIgnoreCase("shared_call_appearance")) {
			mParsingSca = false;
		} else if (localName.equalsIgnoreCase("remote_line_list")) {
			// Only the flag chosen at the start is cleared, following the same BLF-first order.
			if (mParsingBlf) {
				mParsingBlfLines = false;
			} else if (mParsingSca) {
				mParsingScaLines = false;
			}
		}
	}

	/**
	 * Method to process value for some eSettings after value was stored in AbstractSettingValue type and some chages to this value have to be done before it can be applied to corresponding setting. Values
	 * were stored as String in XML and were need to be changed to different String and then convert to corresponding types.
	 * 
	 * @param setting
	 *            - setting that accept new value
	 * @param value
	 *            - old value to be changed
	 * @return - value that can be accepted by concrete type
	 */
	private String preProcessSettingValue(ESetting setting, String value) {
		// Quality levels arrive as ordinals and are returned as constant names, unquoted. A
		// non-number or an out-of-range index throws, and the caller's catch logs the error and
		// skips the setting.
		if (setting == ESetting.VideoQualityMobile || setting == ESetting.VideoQualityWifi) {
			return EVideoQualityLevel.values()[Integer.parseInt(value)].name();
		}

		if (setting == ESetting.RingbackTone) {
			// A non-numeric value is kept as written, so a constant name also works. The result is
			// still quoted by the last line.
			try {
				value = ERingbackToneType.values()[Integer.parseInt(value)].name();
			} catch (NumberFormatException e) {
			}
		}

		if (setting == ESetting.LdapSearchScope) {
			try {
				value = ELdapSearchScope.values()[Integer.parseInt(value)].name();
			} catch (NumberFormatException e) {
			}
		}

		// The interval is clamped to 0..3600 and returned unquoted. For example, "5000" gives
		// "3600", "-5" gives "0", and "abc" gives "0".
		if (setting == ESetting.LogoutWhenChargingTimeInterval) {
			try {
				int val = Integer.parseInt(value);
				if (val > 3600)
					return Integer.toString(3600);
				if (val < 0)
					return Integer.toString(0);
				return Integer.toString(val);
			} catch (NumberFormatException e) {
				return Integer.toString(0);
			}
		}

		// String and enum types are wrapped in double quotes for deserialize. For example, abc
		// becomes "abc", while an integer "5" stays 5.
		return (setting.getType().getBaseType() == SettingType.EBaseType.STR || setting.getType().getBaseType() == SettingType.EBaseType.ENUM) ? "\"" + value + "\"" : value;
	}

	/**
	 * Account enum settings arrive as ordinals and become constant names. There is no catch here,
	 * so bad numbers reach the caller's catch, which logs them and skips the setting.
	 */
	private String preProcessSettingValue(EAccountSetting setting, String value) {
		if (setting == EAccountSetting.DtmfType) {
			value = EDtmfType.values()[Integer.parseInt(value)].name();
		}
		if (setting == EAccountSetting.SipTransport) {
			value = ESipTransportType.values()[Integer.parseInt(value)].name();
		}
		if (setting == EAccountSetting.EncryptAudio) {
			value = EEncryptAudio.values()[Integer.parseInt(value)].name();
		}

		if (setting == EAccountSetting.PrackMode) {
			value = EPrackMode.values()[Integer.parseInt(value)].name();
		}
		if (setting == EAccountSetting.TsmTransportAcc) {
			// The index is shifted by one: a provisioned 0 selects the second constant and 1
			// selects the third.
			value = ETsmTransportType.values()[Integer.parseInt(value) + 1].name();
		}

		if (setting == EAccountSetting.TscfMediaTransportAcc) {
			value = ETscfSocketTransportType.values()[Integer.parseInt(value)].name();
		}

		if (setting == EAccountSetting.AutoAcceptSubscriptionRequests) {
			value = EAutoAcceptRequestType.values()[Integer.parseInt(value)].name();
		}

		if (setting == EAccountSetting.SSlTransport) {
			value = ESslTransportType.values()[Integer.parseInt(value)].name();
		}

		if (setting == EAccountSetting.IpVersionTypeWifi || setting == EAccountSetting.IpVersionTypeMobile) {
			// 0 and 1 are swapped, so 0 selects the second constant and 1 the first. Other numbers
			// index directly.
			if (Integer.parseInt(value) == 0) {
				value = EIpVersionType.values()[1].name();
			} else if (Integer.parseInt(value) == 1) {
				value = EIpVersionType.values()[0].name();
			} else {
				value = EIpVersionType.values()[Integer.parseInt(value)].name();
			}
		}

		// Enum names produced above end here and get quoted, like any other string or enum value.
		if (setting.getType().getBaseType() == SettingType.EBaseType.STR || setting.getType().getBaseType() == SettingType.EBaseType.ENUM) {
			return "\"" + value + "\"";
		}

		// Numeric flags are mapped: "0" becomes "false" and "1" becomes "true". Any other text is
		// passed on unchanged.
		if (setting.getType().getBaseType() == SettingType.EBaseType.BOOL) {
			return "0".equals(value) ? "false" : ("1".equals(value) ? "true" : value);
		}

		return value;
	}

	private void logError(String errorMsg) {
		// Adds the parser's current line and column and the caller's stack string, then logs at
		// error level. Callers catch and continue, so one bad value never stops the parse.
		String msg = errorMsg + " < XML location - line:" + mLocator.getLineNumber() + " - column:" + mLocator.getColumnNumber() + " >" + Log.getCallerStackStr(0);
		Log.println(android.util.Log.ERROR, LOG_TAG, msg);
	}

}
