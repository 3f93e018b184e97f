package com.lanvino.common.controller.settings.branding;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.core.AbstractSettingsReader;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.controller.settings.gui.EGuiElement;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The starting values of a new account of one type: account settings (unset ones read as their
 * defaults), global settings the account brings along, and the visibility of the account's GUI
 * elements when it is added and when it is edited.
 */
public class AccountTemplate extends AbstractSettingsReader<EAccountSetting> implements ISettings<EAccountSetting> {

	private final String mId;
	private final Map<EAccountSetting, AbstractSettingValue> mSettings = new EnumMap<>(EAccountSetting.class);
	private final Map<ESetting, AbstractSettingValue> mGlobalSettings = new EnumMap<>(ESetting.class);
	private final Map<EGuiElement, EGuiVisibility> mVisibilities = new EnumMap<>(EGuiElement.class);
	private final Map<EGuiElement, EGuiVisibility> mVisibilitiesForAdd = new EnumMap<>(EGuiElement.class);
	private boolean mAutoEnable = true;

	/** A template of the given kind with default values. */
	public AccountTemplate(@NonNull String id, @NonNull EAccountType type, @NonNull EAccTemplateType templateType) {
		mId = id;
		set(EAccountSetting.Type, type);
		set(EAccountSetting.TemplateType, templateType);
	}

	/** A copy of {@code base} under another id. */
	public AccountTemplate(@NonNull String id, @NonNull AccountTemplate base) {
		mId = id;
		for (Map.Entry<EAccountSetting, AbstractSettingValue> e : base.mSettings.entrySet()) {
			set(e.getKey(), e.getValue());
		}
		for (Map.Entry<ESetting, AbstractSettingValue> e : base.mGlobalSettings.entrySet()) {
			setGlobal(e.getKey(), e.getValue());
		}
		mVisibilities.putAll(base.mVisibilities);
		mVisibilitiesForAdd.putAll(base.mVisibilitiesForAdd);
		mAutoEnable = base.mAutoEnable;
	}

	public String getId() {
		return mId;
	}

	public EAccountType getAccountType() {
		return getEnum(EAccountSetting.Type, EAccountType.class);
	}

	public void setTemplateType(EAccTemplateType templateType) {
		set(EAccountSetting.TemplateType, templateType);
	}

	/** Whether an account made from this template is enabled at once. */
	public boolean getAutoEnable() {
		return mAutoEnable;
	}

	@Override
	public void set(@NonNull EAccountSetting setting, Object value) {
		AbstractSettingValue holder = setting.getType().getInstance();
		holder.assign(value);
		mSettings.put(setting, holder);
	}

	/** A global setting that an account made from this template brings along. */
	public void setGlobal(@NonNull ESetting setting, Object value) {
		AbstractSettingValue holder = setting.getType().getInstance();
		holder.assign(value);
		mGlobalSettings.put(setting, holder);
	}

	public boolean containsSetting(EAccountSetting setting) {
		return mSettings.containsKey(setting);
	}

	@Override
	public AbstractSettingValue getSettingValue(@NonNull EAccountSetting setting) {
		AbstractSettingValue value = mSettings.get(setting);
		return value != null ? value : defaultValueOf(setting);
	}

	//region NAT traversal

	public void setNatTraversalStrategy(ENatTravStrategy strategy, ISettings<ESetting> settings) {
		set(EAccountSetting.NatTraversalStrategy, strategy);
		ensureNatTraversalStrategyIsConsistent(settings);
	}

	/** Accounts of types without NAT traversal settings get None; others keep theirs (or the default). */
	public void ensureNatTraversalStrategyIsConsistent(ISettings<ESetting> settings) {
		if (!EAccountSetting.NatTraversalStrategy.getAccountTypes().contains(getAccountType())) {
			set(EAccountSetting.NatTraversalStrategy, ENatTravStrategy.None);
		} else if (getEnum(EAccountSetting.NatTraversalStrategy, ENatTravStrategy.class) == null) {
			set(EAccountSetting.NatTraversalStrategy, EAccountSetting.NatTraversalStrategy.getDefaultValue());
		}
	}

	//endregion

	//region GUI visibility

	/** Visibilities when editing an account: the template's own map when {@code live}, else a copy. */
	public Map<EGuiElement, EGuiVisibility> getVisibilities(boolean live) {
		return live ? mVisibilities : new EnumMap<>(mVisibilities);
	}

	/** Visibilities when adding an account: the template's own map when {@code live}, else a copy. */
	public Map<EGuiElement, EGuiVisibility> getVisibilitiesForAdd(boolean live) {
		return live ? mVisibilitiesForAdd : new EnumMap<>(mVisibilitiesForAdd);
	}

	public void setVisibilities(Map<EGuiElement, EGuiVisibility> visibilities) {
		mVisibilities.clear();
		mVisibilities.putAll(visibilities);
	}

	public void setVisibilitiesForAdd(Map<EGuiElement, EGuiVisibility> visibilities) {
		mVisibilitiesForAdd.clear();
		mVisibilitiesForAdd.putAll(visibilities);
	}

	/** Null when the template does not set it. */
	public EGuiVisibility getVisibility(EGuiElement element) {
		return mVisibilities.get(element);
	}

	public EGuiVisibility getVisibilityForAdd(EGuiElement element) {
		return mVisibilitiesForAdd.get(element);
	}

	/** Sets the element's visibility both when adding and when editing. */
	public void setVisibility(EGuiElement element, EGuiVisibility visibility) {
		mVisibilities.put(element, visibility);
		mVisibilitiesForAdd.put(element, visibility);
	}

	//endregion

	//region Storage

	/** The whole template as JSON (values in their stored form), read back by {@link #fromJson}. */
	public JSONObject toJson() throws JSONException {
		JSONObject settings = new JSONObject();
		for (Map.Entry<EAccountSetting, AbstractSettingValue> e : mSettings.entrySet()) {
			settings.put(e.getKey().name(), e.getValue().serialize());
		}
		JSONObject global = new JSONObject();
		for (Map.Entry<ESetting, AbstractSettingValue> e : mGlobalSettings.entrySet()) {
			global.put(e.getKey().name(), e.getValue().serialize());
		}
		return new JSONObject()
				.put("id", mId)
				.put("autoEnable", mAutoEnable)
				.put("settings", settings)
				.put("global", global)
				.put("visibilities", visibilitiesToJson(mVisibilities))
				.put("visibilitiesForAdd", visibilitiesToJson(mVisibilitiesForAdd));
	}

	public static AccountTemplate fromJson(JSONObject json) throws JSONException {
		JSONObject settings = json.getJSONObject("settings");
		EAccountType type = EAccountType.valueOf(readStored(EAccountSetting.Type, settings).toString());
		AccountTemplate t = new AccountTemplate(json.getString("id"), type, EAccTemplateType.Generic);
		for (Iterator<String> it = settings.keys(); it.hasNext(); ) {
			String name = it.next();
			EAccountSetting setting = EAccountSetting.valueOf(name);
			t.mSettings.put(setting, readStored(setting, settings));
		}
		JSONObject global = json.getJSONObject("global");
		for (Iterator<String> it = global.keys(); it.hasNext(); ) {
			ESetting setting = ESetting.valueOf(it.next());
			AbstractSettingValue value = setting.getType().getInstance();
			value.deserialize(global.getString(setting.name()));
			t.mGlobalSettings.put(setting, value);
		}
		t.mAutoEnable = json.getBoolean("autoEnable");
		visibilitiesFromJson(json.getJSONObject("visibilities"), t.mVisibilities);
		visibilitiesFromJson(json.getJSONObject("visibilitiesForAdd"), t.mVisibilitiesForAdd);
		return t;
	}

	private static AbstractSettingValue readStored(EAccountSetting setting, JSONObject settings) throws JSONException {
		AbstractSettingValue value = setting.getType().getInstance();
		value.deserialize(settings.getString(setting.name()));
		return value;
	}

	private static JSONObject visibilitiesToJson(Map<EGuiElement, EGuiVisibility> map) throws JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<EGuiElement, EGuiVisibility> e : map.entrySet()) {
			json.put(e.getKey().name(), e.getValue().name());
		}
		return json;
	}

	private static void visibilitiesFromJson(JSONObject json, Map<EGuiElement, EGuiVisibility> into) throws JSONException {
		for (Iterator<String> it = json.keys(); it.hasNext(); ) {
			String name = it.next();
			into.put(EGuiElement.valueOf(name), EGuiVisibility.valueOf(json.getString(name)));
		}
	}

	//endregion
}
