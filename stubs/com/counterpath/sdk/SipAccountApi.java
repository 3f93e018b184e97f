/** Stand-in for the CounterPath SDK (com.counterpath.sdk, not served by any registry): the SIP account API of a phone. */
package com.counterpath.sdk;

import com.counterpath.sdk.android.SipPhoneAndroid;
import com.counterpath.sdk.pb.Account;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SipAccountApi {
    private final SipPhoneAndroid mPhone;
    private final List<SipAccount> mAccounts = new CopyOnWriteArrayList<>();

    private SipAccountApi(SipPhoneAndroid phone) {
        mPhone = phone;
    }

    public static SipAccountApi get(SipPhoneAndroid phone) {
        return phone.api(SipAccountApi.class, SipAccountApi::new);
    }

    public SipPhoneAndroid getPhone() {
        return mPhone;
    }

    /** The account is created disabled. */
    public SipAccount newAccount(Account.AccountSettings settings) {
        SipAccount account = new SipAccount(this, new Account.AccountSettings(settings));
        mAccounts.add(account);
        return account;
    }

    public void removeAccount(SipAccount account) {
        if (mAccounts.remove(account)) {
            account.destroy();
        }
    }

    /**
     * Reads account settings out of a provisioning answer: one JSON object, an array of them, or an
     * object holding such an array under "accounts". Entries that are not objects are skipped.
     */
    public void decodeProvisioningResponse(String json, ArrayList<Account.AccountSettings> out) {
        if (json == null) {
            return;
        }
        try {
            Object root = new org.json.JSONTokener(json).nextValue();
            JSONArray list;
            if (root instanceof JSONArray) {
                list = (JSONArray) root;
            } else if (root instanceof JSONObject && ((JSONObject) root).has("accounts")) {
                list = ((JSONObject) root).getJSONArray("accounts");
            } else if (root instanceof JSONObject) {
                list = new JSONArray().put(root);
            } else {
                return;
            }
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.optJSONObject(i);
                if (o == null) {
                    continue;
                }
                JSONObject s = o.has("settings") ? o.getJSONObject("settings") : o;
                Account.AccountSettings settings = new Account.AccountSettings()
                        .setUsername(s.optString("username"))
                        .setDomain(s.optString("domain"))
                        .setPassword(s.optString("password"))
                        .setDisplayName(s.optString("displayName"))
                        .setOutboundProxy(s.optString("outboundProxy"))
                        .setSipTransportType(s.optInt("sipTransportType", 1));
                JSONArray keys = s.optJSONArray("acceptedCertPublicKeys");
                if (keys != null) {
                    String[] k = new String[keys.length()];
                    for (int j = 0; j < k.length; j++) {
                        k[j] = keys.getString(j);
                    }
                    settings.setAcceptedCertPublicKeys(k);
                }
                out.add(settings);
            }
        } catch (JSONException e) {
            // an answer that is not JSON holds no accounts
        }
    }
}
