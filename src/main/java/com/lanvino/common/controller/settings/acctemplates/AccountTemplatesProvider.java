/*
 * The constructor reads stored templates, then adds a generic template for each account type that
 * lacks one, so getGenericTemplate finds one for every type. Lookups filter the in-memory list by
 * account type and TemplateType, and the single-template getters take the first match. A
 * provisioned template is made on first request as a copy of the generic one.
 */
package com.lanvino.common.controller.settings.acctemplates;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The account templates: one generic template per account type, at most one provisioned template
 * per type, and branded ones. Changes to templates are kept in memory until {@link #saveTemplates()}
 * stores them (SharedPreferences, as JSON).
 */
public class AccountTemplatesProvider {

	private static final String TAG = "AccountTemplatesProvider";
	private static final String PREFS = "account_templates";
	private static final String KEY_TEMPLATES = "templates";

	private final SharedPreferences mPrefs;
	private final List<AccountTemplate> mTemplates = new ArrayList<>();

	public AccountTemplatesProvider(Context context) {
		mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		load();
		for (EAccountType type : EAccountType.values()) {
			if (getAccountTemplates(type, EAccTemplateType.Generic).isEmpty()) {
				// If the stored list holds a generic template for Sip only, each other type gets a
				// new one with id generic_ plus the type name. It is not stored until
				// saveTemplates runs.
				mTemplates.add(new AccountTemplate("generic_" + type.name(), type, EAccTemplateType.Generic));
			}
		}
	}

	private void load() {
		String stored = mPrefs.getString(KEY_TEMPLATES, null);
		if (stored == null) {
			return;
		}
		try {
			JSONArray array = new JSONArray(stored);
			for (int i = 0; i < array.length(); i++) {
				mTemplates.add(AccountTemplate.fromJson(array.getJSONObject(i)));
			}
		} catch (JSONException | RuntimeException e) {
			Log.e(TAG, "load() - stored templates unreadable, starting from generic ones", e);
			// The list is cleared so a half-read list is not kept; the constructor then adds fresh
			// generic templates. The old stored text stays in the preferences until the next save
			// overwrites it.
			mTemplates.clear();
		}
	}

	public synchronized void saveTemplates() {
		JSONArray array = new JSONArray();
		try {
			for (AccountTemplate t : mTemplates) {
				array.put(t.toJson());
			}
		} catch (JSONException e) {
			Log.e(TAG, "saveTemplates() failed", e);
			// Nothing is written on failure, so the preferences keep the last stored list.
			return;
		}
		// apply() writes in the background; the in-memory list is already current.
		mPrefs.edit().putString(KEY_TEMPLATES, array.toString()).apply();
	}

	public synchronized List<AccountTemplate> getAccountTemplates(EAccountType type, EAccTemplateType templateType) {
		List<AccountTemplate> result = new ArrayList<>();
		for (AccountTemplate t : mTemplates) {
			if (t.getAccountType() == type && t.getEnum(EAccountSetting.TemplateType, EAccTemplateType.class) == templateType) {
				result.add(t);
			}
		}
		return result;
	}

	public synchronized AccountTemplate getGenericTemplate(EAccountType type) {
		// The list is never empty here, since the constructor ensures a generic template per type
		// and nothing in this class removes one.
		return getAccountTemplates(type, EAccTemplateType.Generic).get(0);
	}

	/** The provisioned template of the type; made from the generic one the first time. */
	public synchronized AccountTemplate getProvisionedTemplate(EAccountType type) {
		List<AccountTemplate> provisioned = getAccountTemplates(type, EAccTemplateType.Provisioned);
		if (!provisioned.isEmpty()) {
			return provisioned.get(0);
		}
		// The copy takes the generic template's settings, global settings, visibilities and
		// auto-enable flag under id provisioned_ plus the type name. setTemplateType then replaces
		// the Generic TemplateType it copied.
		AccountTemplate t = new AccountTemplate("provisioned_" + type.name(), getGenericTemplate(type));
		t.setTemplateType(EAccTemplateType.Provisioned);
		mTemplates.add(t);
		return t;
	}

	/** The template of the account's type and template type; the generic one when there is none. */
	public synchronized AccountTemplate getAccountTemplate(ISettingsReader<EAccountSetting> account) {
		EAccountType type = account.getEnum(EAccountSetting.Type, EAccountType.class);
		EAccTemplateType templateType = account.getEnum(EAccountSetting.TemplateType, EAccTemplateType.class);
		if (type == null) {
			type = EAccountType.Sip;
		}
		if (templateType == EAccTemplateType.Provisioned) {
			return getProvisionedTemplate(type);
		}
		List<AccountTemplate> found = getAccountTemplates(type, templateType);
		// Any other template type with no match for this account type falls back to the generic
		// template.
		return found.isEmpty() ? getGenericTemplate(type) : found.get(0);
	}
}
