/*
 * Declares the callbacks an observer of the call-management controller implements: web-view
 * refresh and E911 display requests, VPN connection failure, and active-rule changes.
 */
package com.lanvino.common.controller.callmanagement;

import com.lanvino.common.controller.IRealCtrlObserver;

/** Observer of the call-management controller. */
public interface ICallManagementCtrlObserver extends IRealCtrlObserver {
	void onRefreshWebView(CallManagementItem callManagementItem);

	void onE911WebViewDisplayRequested();

	void onVpnConnectionFailed(int id, String name);

	void onActiveRuleUpdated(boolean active);
}
