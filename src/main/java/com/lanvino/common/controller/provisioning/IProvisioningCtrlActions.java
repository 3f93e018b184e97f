/*
 * Operations of the provisioning controller. Login comes as overloads that each add a boolean
 * flag, and there is a push login, logout and refresh. Queries cover login state, user type, the
 * last login and last finished requests, the skipped-login flag and the provisioning map.
 */
package com.lanvino.common.controller.provisioning;

import com.lanvino.common.controller.provisioning.core.EProvisioningState;

public interface IProvisioningCtrlActions {

	void logIn(String aUser, String aPassword, String aServerUrl);
	void logIn(String aUser, String aPassword, String aServerUrl, boolean aLoginFromSettings);
	void logIn(String aUser, String aPassword, String aServerUrl, boolean aLoginFromSettings, boolean onlyAutoRefresh);
	void logInPush();

	void logOut();

	void triggerRefresh();

	void logLastProvisioningResponse();

	ProvisioningCtrl.ProvRequest getLastLoginProvRequest();
	ProvisioningCtrl.ProvRequest getLastFinishedProvRequest();

	EProvisioningState getLoginState();
	EUserType getUserType();
	void setSkippedLogin(boolean skipped);
	boolean isLoginSkipped();
	ProvisioningMap getProvMap();

}
