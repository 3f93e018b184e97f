package com.lanvino.common.controller.accounts;

import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.sdkwrapper.IRegistrationManagerObserver;
import com.lanvino.common.sdkwrapper.RegistrationManager;
import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.SipMwiApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.lanvino.common.AppTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * From the app's start, on the SDK stand-in. The licence refuses, so an account is enabled and
 * logged in through the app's RegistrationManager as enableAccount does behind its check; every re-registration the
 * app tries itself meets the check and ends with the account disabled.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountRegistrationTest {
	/** "status:error text" of each account as the accounts controller's observers saw it. */
	private final List<String> mSeen = Collections.synchronizedList(new ArrayList<>());
	private final List<VoiceMail> mVoiceMails = Collections.synchronizedList(new ArrayList<>());
	private volatile SipAccount mSdkAccount;
	private Controllers mControllers;
	private RegistrationManager mRm;

	private void start() {
		Controller controller = AppTests.start();
		mControllers = Controllers.get();
		mRm = AppTests.stack().getRegistrationManager();
		controller.getAccountsCtrl().getObservable().attachObserver(new IAccountsCtrlObserver() {
			public void onAccountsChanged(AccountsChangeInfo info) { }
			public void onPrimaryAccountChanged(Account account) { }
			public void onAccountStatusChanged(Account a, boolean isPushTunnel) {
				mSeen.add(a.getStr(EAccountSetting.UserName) + ":" + a.getAccountStatus() + ":" + a.getRegistrationErrorMessage());
			}
			public void onAccountVMNumberChanged(VoiceMail voiceMail) { mVoiceMails.add(voiceMail); }
			public void onVpnConnectionFailed(int code, String message) { }
		});
		mRm.attachObserver(new IRegistrationManagerObserver() {
			public void onAccountStatusChanged(Account a, SipAccount s, EAccountStatus status, int sdk, int code, String msg) {
				if (s != null && "alice".equals(a.getStr(EAccountSetting.UserName))) {
					mSdkAccount = s;
				}
			}
			public void onVpnConnectionFailed(int code, String msg) { }
		});
	}

	/** A SIP account created through the app, enabled and logged in as enableAccount does behind the licence check. */
	private Account loggedIn(String user, String domain) throws Exception {
		AccountTemplate t = AppTests.template(EAccountType.Sip, user, domain);
		t.set(EAccountSetting.MwiSubscription, true);
		t.set(EAccountSetting.VMNumber, "*97");
		mControllers.accounts.createAccount(t);
		Account account = null;
		for (Account a : mControllers.accounts.getAccounts(EAccountType.Sip)) {
			if (user.equals(a.getStr(EAccountSetting.UserName))) {
				account = a;
			}
		}
		account.enable();
		assertEquals(0, mRm.loginAccount(account));
		return account;
	}

	@Test
	public void statusErrorTextAndVoicemailReachTheObserversAndDisablingUnregisters() throws Exception {
		start();
		// No domain: the stand-in's registrar answers 400; the status and its text reach the observers.
		Account bob = loggedIn("bob", "");
		await(() -> bob.getAccountStatus() == EAccountStatus.RegistrationFailed);
		assertEquals(400, bob.getRegistrationErrorCode());
		String error = bob.getRegistrationErrorMessage();
		assertFalse(error.isEmpty());
		assertTrue(mSeen.toString(), mSeen.contains("bob:RegistrationFailed:" + error));

		Account alice = loggedIn("alice", "sip.example.com");
		await(alice::isRegistered);
		await(() -> mSeen.stream().anyMatch(s -> s.startsWith("alice:Registered:")));
		assertFalse(alice.getRegistrationErrorMessage().contains("200"));
		String nickname = alice.getStr(EAccountSetting.Nickname);
		assertTrue(mRm.isConnected(nickname));

		// The voicemail server's summary reaches the account's counts through MwiManager.
		await(() -> mSdkAccount);
		SipMwiApi.get(mSdkAccount).deliverMessageSummary(3, 2);
		await(() -> mControllers.accounts.getTotalVMCount() == 3);
		await(() -> !mVoiceMails.isEmpty()); // the observers hear of it after the counts change
		assertEquals(3, mControllers.accounts.getCountOfNewMessagesForAllActiveAccounts());
		assertEquals(2, alice.getInt(EAccountSetting.SavedVMCount));
		assertEquals(3, mVoiceMails.get(mVoiceMails.size() - 1).getNewMessageCount());
		// the counts of an account that logs out are cleared
		mRm.logoutAccount(nickname);
		await(() -> alice.getAccountStatus() == EAccountStatus.Unregistered);
		assertEquals(0, alice.getInt(EAccountSetting.NewVMCount));
		assertEquals(0, mControllers.accounts.getCountOfNewMessagesForAllActiveAccounts());

		// Disabling a registered account unregisters it.
		mRm.loginAccount(alice);
		await(alice::isRegistered);
		mControllers.accounts.disableAccount(alice, true);
		await(() -> !mRm.isConnected(nickname));
		assertFalse(alice.isEnabled());
		assertFalse(alice.isRegistered());
	}
}
