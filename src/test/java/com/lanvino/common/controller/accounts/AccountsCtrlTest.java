package com.lanvino.common.controller.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.lanvino.common.AppTests;
import com.lanvino.common.R;
import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * From the app's start (licence stand-in refuses): accounts are created, edited and removed and
 * read back from storage as at the next start; enabling ends in LicenseCheckFailed with its message and never
 * registers, nor does a WiFi change with WiFi-only registration; queries and the primary account.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsCtrlTest {
	private final Context mContext = RuntimeEnvironment.getApplication();

	private AccountTemplate template(EAccountType type, String user, String domain) {
		AccountTemplate generic = Settings.get(mContext).getGenericTemplate(type);
		AccountTemplate t = new AccountTemplate(generic.getId(), generic);
		t.set(EAccountSetting.UserName, user);
		t.set(EAccountSetting.Domain, domain);
		t.set(EAccountSetting.Password, "secret");
		return t;
	}

	private static Account byUser(List<Account> list, String user) {
		for (Account a : list) {
			if (user.equals(a.getStr(EAccountSetting.UserName))) {
				return a;
			}
		}
		return null;
	}

	@Test
	public void accountsFromTheAppStart() throws Exception {
		Controller controller = AppTests.start();
		IAccountsCtrlActions accounts = Controllers.get().accounts;
		List<Account> statusSeen = Collections.synchronizedList(new ArrayList<>());
		controller.getAccountsCtrl().getObservable().attachObserver(new IAccountsCtrlObserver() {
			public void onAccountsChanged(AccountsChangeInfo info) { }
			public void onPrimaryAccountChanged(Account account) { }
			public void onAccountStatusChanged(Account account, boolean isPushTunnel) { statusSeen.add(account); }
			public void onAccountVMNumberChanged(VoiceMail voiceMail) { }
			public void onVpnConnectionFailed(int code, String message) { }
		});

		// Create (the generic template enables: refused by the licence), edit, remove.
		assertEquals(EAccountResult.Success, accounts.createAccount(template(EAccountType.Xmpp, "bob", "chat.example.com")));
		assertEquals(EAccountResult.Success, accounts.createAccount(template(EAccountType.Sip, "alice", "sip.example.com")));
		assertEquals(EAccountResult.Success, accounts.createAccount(template(EAccountType.Sip, "carol", "sip.example.com")));
		Account alice = byUser(accounts.getAccounts(EAccountType.Sip), "alice");
		alice.set(EAccountSetting.DisplayName, "Alice");
		assertEquals(EAccountResult.Success, accounts.changeAccount(alice, false));
		Account carol = byUser(accounts.getAccounts(EAccountType.Sip), "carol");
		assertEquals(EAccountResult.Success, accounts.removeAccount(carol));

		// The licence is refused, so enabling fails with its message and nothing registers.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Controllers.get().license.isLicensed());
		statusSeen.clear();
		assertEquals(EAccountResult.LicenseCheckFailed, accounts.enableAccount(alice));
		assertFalse(alice.isEnabled());
		assertEquals(mContext.getString(R.string.tLicenseVerificationDidNotPass), alice.getRegistrationErrorMessage());
		assertTrue(statusSeen.contains(alice));
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(alice.getAccountStatus().isRegistered());
		assertTrue(accounts.getActiveAccounts(EAccountType.Sip, EAccountType.Xmpp).isEmpty());
		// No call or video through an account that is not registered and unlicensed.
		assertFalse(accounts.accountCanMakeCall(alice));
		assertFalse(accounts.isVideoEnabled(alice));

		// With the licence refused: WiFi-only registration on a WiFi change tries to enable, behind the check.
		Controllers.get().settings.set(ESetting.FeatureWifiOnlyRegistration, true);
		statusSeen.clear();
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED));
		mContext.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(statusSeen.contains(alice));
		assertFalse(alice.isEnabled());
		assertFalse(controller.getSipStackManager().getRegistrationManager().isConnected(alice.getStr(EAccountSetting.Nickname)));

		// Queries (SIP sorts before XMPP) and the primary account.
		assertEquals(EAccountType.Sip, accounts.getAccounts().get(0).getType());
		assertEquals(alice, accounts.getAccount(alice.getId()));
		// user@domain lookups see enabled accounts only
		assertNull(accounts.getAccountForUserAtDomain("alice@sip.example.com", EAccountType.Sip));
		Account bob = accounts.getAccounts(EAccountType.Xmpp).get(0);
		accounts.setPrimaryAccount(bob);
		assertTrue(accounts.isPrimaryAccount(bob));
		assertEquals(bob, accounts.getPrimaryAccount());

		// The next start reads the accounts back from storage.
		Settings.get(mContext).destroy();
		AccountsPersister stored = new AccountsPersister(Settings.get(mContext));
		assertEquals(2, stored.getAccounts().size());
		assertEquals("Alice", stored.getAccounts(EAccountType.Sip).get(0).getStr(EAccountSetting.DisplayName));
		assertEquals("bob", stored.getAccounts(EAccountType.Xmpp).get(0).getStr(EAccountSetting.UserName));
		assertEquals(bob.getId(), stored.getPrimaryAccount().getId());
	}
}
