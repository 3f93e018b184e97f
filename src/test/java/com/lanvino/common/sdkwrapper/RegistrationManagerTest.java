package com.lanvino.common.sdkwrapper;

import com.lanvino.common.AppTests;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.counterpath.sdk.SdkThread;
import com.counterpath.sdk.SipMwiApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Issue 4: SIP login/logout through the running app's RegistrationManager ($1) and the MWI count, on the SDK
 * stand-in. The licence refuses, so AccountsCtrl never logs in: the registration is tried behind that check.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationManagerTest {

	private static void settle() {
		for (int i = 0; i < 5; i++) {
			SdkThread.awaitIdle();
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void loginRegistersReportsVoicemailAndLogoutUnregisters() {
		AppTests.start();
		SipStackManager stack = AppTests.stack();
		RegistrationManager rm = stack.getRegistrationManager();
		List<EAccountStatus> statuses = Collections.synchronizedList(new ArrayList<>());
		List<VoiceMail> voiceMails = Collections.synchronizedList(new ArrayList<>());
		rm.attachObserver(new IRegistrationManagerObserver() {
			public void onAccountStatusChanged(Account a, com.counterpath.sdk.SipAccount s, EAccountStatus status, int sdk, int code, String msg) { statuses.add(status); }
			public void onVpnConnectionFailed(int code, String msg) { }
		});
		stack.getMwiManager().attachObserver(voiceMails::add);

		Map<String, Object> values = new HashMap<>();
		values.put("Type", "Sip");
		values.put("Nickname", "acc_0");
		values.put("UserName", "alice");
		values.put("Domain", "sip.example.com");
		values.put("Password", "pw");
		values.put("Enabled", true);
		values.put("MwiSubscription", true);
		values.put("VMNumber", "*97");
		Account account = new Account(values);

		assertEquals(0, rm.loginAccount(account));
		settle();
		assertTrue(statuses.toString(), statuses.contains(EAccountStatus.Registered));
		assertTrue(rm.isConnected("acc_0"));

		SipMwiApi.get(rm.sipAccounts.get(account)).deliverMessageSummary(3, 2);
		settle();
		VoiceMail last = voiceMails.get(voiceMails.size() - 1);
		assertEquals(3, last.getNewMessageCount());
		assertEquals(2, last.getSavedMessageCount());
		assertEquals("acc_0", last.getAccountNickname());

		statuses.clear();
		rm.logoutAccount("acc_0");
		settle();
		assertTrue(statuses.toString(), statuses.contains(EAccountStatus.Unregistered));
		assertTrue(!rm.isConnected("acc_0"));
	}
}
