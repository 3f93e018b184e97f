package com.lanvino.common.sdkwrapper;

import android.content.Context;

import com.lanvino.common.AppTests;
import com.lanvino.common.R;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.counterpath.sdk.XmppAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.lanvino.common.AppTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * The XMPP push-proxy sync from the app's start: an XMPP push account goes to the cloud
 * XMPP agent. The connector's Connected ($7) asks the agent for its account states ($3), which logs the account in
 * there; a lost cloud connection reports RegistrationFailed; after the reconnect the agent's report brings it back.
 * The licence refuses, so the account is enabled and connected as enableAccount does behind its check.
 */
@RunWith(RobolectricTestRunner.class)
public class XmppPushProxyTest {
	private final List<EAccountStatus> mStatuses = Collections.synchronizedList(new ArrayList<>());
	private final List<String> mMessages = Collections.synchronizedList(new ArrayList<>());

	@Test
	public void pushAccountFollowsTheCloudAgent() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AppTests.start();
		RegistrationManager rm = AppTests.stack().getRegistrationManager();
		Controllers c = Controllers.get();
		c.settings.set(ESetting.FeaturePush, true);
		c.settings.set(ESetting.PushServerUrl, "https://push.example.com");
		c.settings.set(ESetting.PushServerKey, "key");
		c.settings.set(ESetting.PushServerSecret, "secret");
		AccountTemplate t = AppTests.template(EAccountType.Xmpp, "bob", "chat.example.com");
		t.set(EAccountSetting.UsePushNotifications, true);
		Account bob = AppTests.create(t);
		rm.attachObserver(new IRegistrationManagerObserver() {
			public void onAccountStatusChanged(Account a, com.counterpath.sdk.SipAccount s, EAccountStatus status, int sdk, int code, String msg) {
				if (a.getId() == bob.getId()) {
					mMessages.add(msg);
					mStatuses.add(status);
				}
			}
			public void onVpnConnectionFailed(int code, String msg) { }
		});

		bob.enable();
		rm.connectXmppAcc(bob);
		await(() -> mStatuses.contains(EAccountStatus.Registered));
		// the state reached the app's account (AccountsCtrl observes the manager too)
		await(() -> bob.getAccountStatus() == EAccountStatus.Registered);
		XmppAccount onAgent = rm.getXmppAccount(bob);
		assertSame(rm.getXmppProxySdk(), onAgent.getPhone());
		assertEquals(onAgent.handle().get(), bob.getInt(EAccountSetting.XmppPushAccountHandle));

		mStatuses.clear();
		mMessages.clear();
		rm.mCloudConnectorApi.Disconnect(rm.mCloudConnectorHandle);
		await(() -> mStatuses.contains(EAccountStatus.RegistrationFailed));
		assertEquals(context.getString(R.string.tXmppPushCloudFailure), mMessages.get(mStatuses.indexOf(EAccountStatus.RegistrationFailed)));
		await(() -> bob.getAccountStatus() == EAccountStatus.RegistrationFailed);

		// the agent kept the account online: its state report after the reconnect says so
		mStatuses.clear();
		rm.connectXmppAcc(bob);
		await(() -> bob.getAccountStatus() == EAccountStatus.Registered);
		assertSame(onAgent, rm.getXmppAccount(bob));
	}
}
