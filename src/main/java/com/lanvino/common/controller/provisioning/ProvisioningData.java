/*
 * Holds the parsed result of a provisioning response in memory: the login outcome, core settings
 * with codecs and monitored lines, and per-account settings with dial rules, DNS servers and
 * custom SIP headers. It also holds app data, LDAP data and GUI view layout. The class does no
 * parsing itself. Callers fill or read the collections through the outer getters, which return the
 * stored objects rather than copies. Lookups by name scan lists linearly and return the first
 * match. Every nested class is an inner class, so each instance is created through an enclosing
 * ProvisioningData, as in data.new Data().
 */
package com.lanvino.common.controller.provisioning;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EDialPlanElem;
import com.lanvino.common.controller.settings.branding.ESipHeaderElem;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProvisioningData {

    /**
     * One named provisioned value whose value is already typed; the AccountData accessors convert
     * it on read.
     */
    public class Data {
        public String name;
        public AbstractSettingValue value;

        public Data() {
        }

        public Data(String aName, AbstractSettingValue aValue) {
            name = aName;
            value = aValue;
        }
    }

    public class AccountData {
        public ArrayList<Data> data = new ArrayList<>();
        public ArrayList<Rule> rules = new ArrayList<>();
        public List<DnsServer> dnsServers = new ArrayList<>();
        public List<CustomSipHeader> customSipHeaderList = new ArrayList<> ();
        public List<String> certPublicKeysRequired = new ArrayList<String>();
        public List<String> certPublicKeysAccepted = new ArrayList<String>();
        public boolean rulesListExist;
        public boolean dnsListExist;
        public boolean mobileDnProvisioned;

        /**
         * Linear, case-sensitive search on the exact name. It returns the first entry when names
         * repeat and null when none matches.
         */
        public Data getData(String aName) {
            for (Data d : data) {
                if (d.name.equals(aName)) {
                    return d;
                }
            }

            return null;
        }

        /**
         * Each account accessor looks up its key, converts the stored value to the wanted type,
         * and falls back to a default when the key is absent. The defaults are Sip here, an empty
         * string for account name, username and domain, and true for isEnabled.
         */
        public EAccountType getAccountType() {
            if (getData("Account/type") != null) {
                return (EAccountType) getData("Account/type").value.convert(null, EAccountType.class);
            }
            return EAccountType.Sip;
        }

        public String getAccountName() {
            if (getData("Account/accountName") != null) {
                return (String) getData("Account/accountName").value.convert(null, String.class);
            }
            return "";
        }

        public String getUsername() {
            if (getData("Account/username") != null) {
                return (String) getData("Account/username").value.convert(null, String.class);
            }
            return "";
        }

        public String getDomain() {
            if (getData("Account/domain") != null) {
                return (String) getData("Account/domain").value.convert(null, String.class);
            }
            return "";
        }

        /**
         * An account with no Account/enabled entry counts as enabled.
         */
        public Boolean isEnabled() {
            if (getData("Account/enabled") != null) {
                return (Boolean) getData("Account/enabled").value.convert(null, Boolean.class);
            }
            return true;
        }

        public class Rule {
            public String name = ""; // Name from the prov server
            public String dispName = ""; // Name that is displayed to the user
            public EnumMap<EDialPlanElem, String> value = new EnumMap<>(EDialPlanElem.class);

            /**
             * value always holds all three elements, Match, Remove and Add. Null arguments are
             * stored as empty strings, so readers of those entries need no null checks.
             */
            public Rule(String aName, String aDispName, String aMatch, String aRemove, String aAdd) {
                name = aName;
                dispName = aDispName;
                value.put(EDialPlanElem.Match, (aMatch == null)?"":aMatch);
                value.put(EDialPlanElem.Remove, (aRemove==null)?"":aRemove);
                value.put(EDialPlanElem.Add, (aAdd==null)?"":aAdd);
            }
        }

        public class DnsServer {
            public String name;
            public String value;

            public DnsServer(String aName, String aValue) {
                name = aName;
                value = aValue;
            }
        }

        public class CustomSipHeader {
            String sipMethod;
            String sipHeaderAction;
            String sipHeader;
            String headerName;
            String headerValue;


            /**
             * The argument order is header, action, method, name, value, which differs from the
             * field order above. Arguments are copied unchecked and may be null.
             */
            public CustomSipHeader(String header, String headerAction, String method, String name, String value) {
                sipHeader = header;
                sipHeaderAction = headerAction;
                sipMethod = method;
                headerName = name;
                headerValue = value;
            }

            public String getSipHeader() {
                return sipHeader;
            }

            public String getSipHeaderAction() {
                return sipHeaderAction;
            }

            public String getSipMethod() {
                return sipMethod;
            }

            public String getHeaderValue() {
                return headerValue;
            }

            /**
             * Builds a new EnumMap on every call with all five ESipHeaderElem keys present, even
             * when a stored string is null. Changing the returned map therefore does not touch
             * this header.
             */
            public Map<ESipHeaderElem, String> getMap() {
                Map<ESipHeaderElem, String> customHeaderElementMap = new EnumMap<ESipHeaderElem, String>(ESipHeaderElem.class);
                customHeaderElementMap.put(ESipHeaderElem.Headers, sipHeader);
                customHeaderElementMap.put(ESipHeaderElem.Action, sipHeaderAction);
                customHeaderElementMap.put(ESipHeaderElem.Methods, sipMethod);
                customHeaderElementMap.put(ESipHeaderElem.Name, headerName);
                customHeaderElementMap.put(ESipHeaderElem.Value, headerValue);

                return customHeaderElementMap;
            }
        }

        public List<CustomSipHeader> getCustomSipHeaderList() {
            return customSipHeaderList;
        }

    }

    public class GuiElement {
        public String name = "";
        public Boolean hidden = false;
        public Boolean readonly = false;

        public GuiElement(String aName, Boolean aHidden, Boolean aReadonly) {
            name = aName;
            hidden = aHidden;
            readonly = aReadonly;
        }
    }

    /**
     * A named view with its mapName and the GuiElement entries inside it. hidden is a Boolean and
     * may be passed in as null.
     */
    public class GuiView {
        public String name = "";
        public String mapName = "";
        public Boolean hidden = null;
        public ArrayList<GuiElement> elements = new ArrayList<GuiElement>();

        public GuiView(String aName, String aMapName, Boolean aHidden) {
            name = aName;
            mapName = aMapName;
            hidden = aHidden;
        }
    }

    /**
     * These defaults stand until the response sets them: not successful, an empty license key and
     * error text, and maximumSubscribers of 7. The remaining fields start null.
     */
    public class LoginResponse {
        public Boolean success = false;
        public String licenseKey = "";
        public int maximumSubscribers = 7;
        public String errorText = "";
        public String userProfile;
        public String loginExpirationGracePeriod;
        public Boolean logoutOnRefreshFailure;
        public String loginUrl;
        public String refreshUrl;
        public String refreshTimeValue;
    }

    public class CoreData {
        public ArrayList<Data> data = new ArrayList<>();
        public ArrayList<Codec> codecs = new ArrayList<>();
        public List<String> blfLines = new ArrayList<>();
        public List<String> scaLines = new ArrayList<>();

        /**
         * Unlike AccountData.getData, matching ignores case, and a null or empty name returns null
         * at once without scanning. Entries with a null name never match, because
         * equalsIgnoreCase(null) is false.
         */
        public Data getData(String aName) {
            if (TextUtils.isEmpty(aName)) {
                return null;
            }

            for (Data d : data) {
                if (aName.equalsIgnoreCase(d.name)) {
                    return d;
                }
            }

            return null;
        }
    }

    public class Codec implements Comparable<Codec> {
        public String name;
        public boolean enabled;
        public int priority;
        public Integer plType;

        public Codec() {
        }

        public Codec(String aName, boolean aDisablePT, int aPriority, Integer aPlType) {
            name = aName;
            enabled = aDisablePT;
            priority = aPriority;
            plType = aPlType;
        }

        /**
         * Sorts codecs by ascending priority number. For example, priorities 1 and 3 give 1 - 3 =
         * -2, so the priority-1 codec sorts first.
         */
        @Override
        public int compareTo(@NonNull Codec aIcec) {
            return priority - aIcec.priority;
        }
    }

    private LoginResponse mLoginResponse = new LoginResponse();
    private CoreData mCoreData = new CoreData();
    private ArrayList<AccountData> mAccounts = new ArrayList<>();
    /**
     * App data is keyed by name, so a second entry with the same name replaces the first, whereas
     * the Data lists keep duplicates.
     */
    private Map<String, Data> mAppData = new HashMap<>();
    private ArrayList<Data> mGuiBehaviours = new ArrayList<>();
    private ArrayList<Data> mGuiData = new ArrayList<>();
    private ArrayList<GuiView> mGuiViews = new ArrayList<>();
    private ArrayList<ProvisioningData.Data> mLdapData = new ArrayList<>();
	/**
	 * Both flags start false and change only through their setters.
	 */
	private boolean mRemoveNonProvisionedAccounts;
	private boolean mBroadworksEnabled;

    public LoginResponse getLoginResponse() {
        return mLoginResponse;
    }

    public CoreData getCoreData() {
        return mCoreData;
    }

	public boolean getRemoveNonProvisionedAccounts() {
		return mRemoveNonProvisionedAccounts;
	}

	public void setRemoveNonProvisionedAccounts(boolean aRemoveNonProvAccounts) {
    	mRemoveNonProvisionedAccounts = aRemoveNonProvAccounts;
	}

    public boolean isBroadworksEnabled() {
        return mBroadworksEnabled;
    }

    public void setBroadworksEnabled(boolean mBroadworksEnabled) {
        this.mBroadworksEnabled = mBroadworksEnabled;
    }

    public ArrayList<AccountData> getAccounts() {
        return mAccounts;
    }

    public Map<String, Data> getAppData() {
        return mAppData;
    }

    public ArrayList<Data> getGuiBehaviours() {
        return mGuiBehaviours;
    }

    public ArrayList<Data> getGuiData() {
        return mGuiData;
    }

    public ArrayList<Data> getLdapData() {
        return mLdapData;
    }

    public ArrayList<GuiView> getGuiViews() {
        return mGuiViews;
    }

    /**
     * Case-sensitive linear search that returns the first view with that name, or null.
     */
    public GuiView getGuiView(String aName) {
        for (GuiView v : mGuiViews) {
            if (v.name.equals(aName)) {
                return v;
            }
        }

        return null;
    }
}
