package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;

import java.util.List;
import java.util.Set;

/** What the settings controller offers: settings access, transactions, observers, owner and account templates. */
public interface ISettingsCtrlActions extends ISettings<ESetting> {

	/** Observer is told about commits that change any of {@code settings}. */
	void attachObserver(ISettingsObserver observer, Set<ESetting> settings);

	void detachObserver(ISettingsObserver observer);

	/** Several values, committed with one notification. */
	Settings.Transaction startTransaction();

	/** The user the settings belong to (the provisioning user); "" when none. */
	String getOwner();

	void setOwner(String owner);

	ISettingsReader<ESetting> getDefaultValues();

	AccountTemplate getGenericTemplate(EAccountType type);

	AccountTemplate getProvisionedTemplate(EAccountType type);

	List<AccountTemplate> getAccountTemplates(EAccountType type, EAccTemplateType templateType);

	/** The template an account was made from (matched by the account's Type and TemplateType). */
	AccountTemplate getAccountTemplate(ISettingsReader<EAccountSetting> account);
}
