package com.lanvino.common.controller.accounts;

import android.content.Context;
import android.os.Looper;

import com.lanvino.common.AppTests;
import com.lanvino.common.R;
import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EBatterySaverMode;
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable;
import com.lanvino.common.modules.android.BackgroundOrForegroundState;
import com.lanvino.common.sdkwrapper.RegistrationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.lanvino.common.AppTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the app's start, on the SDK stand-in: a settings reload and the battery saver (the app going to
 * the background and back) log a registered account out and in again. The licence refuses, so the account is enabled
 * and logged in as enableAccount does behind its check, and each new login the app tries meets the check.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountReRegistrationTest {

	@Test
	public void settingsReloadAndBatterySaverLogInAgainBehindTheLicence() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Controller controller = AppTests.start();
		Controllers c = Controllers.get();
		RegistrationManager rm = AppTests.stack().getRegistrationManager();
		List<EAccountResult> results = Collections.synchronizedList(new ArrayList<>());
		controller.getAccountsCtrl().getObservable().attachObserver(new IAccountsCtrlObserver() {
			public void onAccountsChanged(AccountsChangeInfo info) { results.add(info.getResult()); }
			public void onPrimaryAccountChanged(Account account) { }
			public void onAccountStatusChanged(Account a, boolean isPushTunnel) { }
			public void onAccountVMNumberChanged(VoiceMail voiceMail) { }
			public void onVpnConnectionFailed(int code, String message) { }
		});
		c.settings.set(ESetting.BatterySaver, EBatterySaverMode.Always);
		BackgroundOrForegroundObservable.INSTANCE.notify(BackgroundOrForegroundState.Foreground);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		Account alice = AppTests.create(AppTests.template(EAccountType.Sip, "alice", "sip.example.com"));
		String nickname = alice.getStr(EAccountSetting.Nickname);
		alice.enable();
		assertEquals(0, rm.loginAccount(alice));
		await(alice::isRegistered);

		// Settings reload (provisioning rewrites the account's slot): the account logs out, and its new login meets
		// the licence check.
		Map<String, Object> values = new HashMap<>(alice.getAccountSettings());
		values.put(EAccountSetting.DisplayName.name(), "Alice B");
		c.settings.set(ESetting.valueOf("Account" + alice.getId()), values);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the new login is posted 50 ms later
		await(() -> results.contains(EAccountResult.LicenseCheckFailed));
		assertEquals("Alice B", alice.getStr(EAccountSetting.DisplayName));
		assertFalse(alice.isEnabled());
		await(() -> !rm.isConnected(nickname)); // the SDK reports the logout on its own thread

		// Battery saver: in the background the accounts log out; back in the foreground the app logs them in again,
		// behind the licence check.
		alice.enable();
		assertEquals(0, rm.loginAccount(alice));
		await(alice::isRegistered);
		BackgroundOrForegroundObservable.INSTANCE.notify(BackgroundOrForegroundState.Background);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		await(() -> !rm.isConnected(nickname));
		assertTrue(c.accounts.getInBatterySaver());

		BackgroundOrForegroundObservable.INSTANCE.notify(BackgroundOrForegroundState.Foreground);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		await(() -> !c.accounts.getInBatterySaver());
		assertFalse(alice.isEnabled());
		await(() -> !rm.isConnected(nickname));
		assertEquals(context.getString(R.string.tLicenseVerificationDidNotPass), alice.getRegistrationErrorMessage());
	}
}
