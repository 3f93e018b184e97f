package com.lanvino.common.sdkwrapper;

import com.lanvino.common.AppTests;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.counterpath.sdk.SdkThread;
import com.counterpath.sdk.SipMwiApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.lanvino.common.AppTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * SIP login/logout of an account of the app through the running app's RegistrationManager (its SIP status handler), and
 * the MWI count, on the SDK stand-in. The licence refuses, so the stored account is enabled and logged in as
 * enableAccount does behind its check.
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
	public void loginRegistersReportsVoicemailAndLogoutUnregisters() throws Exception {
		AppTests.start();
		SipStackManager stack = AppTests.stack();
		RegistrationManager rm = stack.getRegistrationManager();
		List<VoiceMail> voiceMails = Collections.synchronizedList(new ArrayList<>());
		stack.getMwiManager().attachObserver(voiceMails::add);

		AccountTemplate t = AppTests.template(EAccountType.Sip, "alice", "sip.example.com");
		t.set(EAccountSetting.MwiSubscription, true);
		t.set(EAccountSetting.VMNumber, "*97");
		Account account = AppTests.create(t);
		String nickname = account.getStr(EAccountSetting.Nickname);
		account.enable();

		// the app's own account (AccountsCtrl observes the manager) follows the SDK through RegistrationManager's SIP status handler
		assertEquals(0, rm.loginAccount(account));
		await(() -> account.getAccountStatus() == EAccountStatus.Registered);
		assertTrue(rm.isConnected(nickname));

		settle();
		SipMwiApi.get(rm.sipAccounts.get(account)).deliverMessageSummary(3, 2);
		settle();
		VoiceMail last = voiceMails.get(voiceMails.size() - 1);
		assertEquals(3, last.getNewMessageCount());
		assertEquals(2, last.getSavedMessageCount());
		assertEquals(nickname, last.getAccountNickname());

		rm.logoutAccount(nickname);
		await(() -> account.getAccountStatus() == EAccountStatus.Unregistered);
		assertFalse(rm.isConnected(nickname));
	}
}
