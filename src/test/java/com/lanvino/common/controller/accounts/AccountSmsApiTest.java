package com.lanvino.common.controller.accounts;

import android.content.Context;

import com.lanvino.common.AppTests;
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

import java.util.concurrent.atomic.AtomicInteger;

import static com.lanvino.common.AppTests.await;
import static org.junit.Assert.assertEquals;

/**
 * From the app's start: an SMS API account's status follows the remote-sync connection that its
 * registration opens (RemoteSync on the SDK stand-in): no sync server fails; edited to name one, it connects and
 * registers.
 * The licence refuses, so the account is enabled and registered as enableAccount does behind its check.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSmsApiTest {

	@Test
	public void smsApiAccountFollowsTheSyncConnection() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AppTests.start();
		Controllers c = Controllers.get();
		c.settings.set(ESetting.FeatureSMSApi, true);
		AccountTemplate generic = Settings.get(context).getGenericTemplate(EAccountType.SmsApi);
		AccountTemplate t = new AccountTemplate(generic.getId(), generic);
		t.set(EAccountSetting.UserName, "sam");
		t.set(EAccountSetting.Domain, "sms.example.com");
		t.set(EAccountSetting.RemoteSyncPassword, "pw");
		c.accounts.createAccount(t);
		Account sam = c.accounts.getAccounts(EAccountType.SmsApi).get(0);
		AtomicInteger connections = new AtomicInteger();
		c.accounts.getAccountsSmsApi().attachObserver(connections::incrementAndGet);

		sam.enable();
		c.accounts.registerSmsApiAcc(sam);
		await(() -> sam.getAccountStatus() == EAccountStatus.RegistrationFailed);
		assertEquals(1, connections.get());

		sam.set(EAccountSetting.RemoteSyncServer, "wss://sync.example.com/");
		assertEquals(EAccountResult.Success, c.accounts.changeAccount(sam, false)); // the edit reconnects
		await(() -> sam.getAccountStatus() == EAccountStatus.Registered);
		assertEquals(sam, c.accounts.getActiveAccountsWithEnabledSMS(EAccountType.SmsApi).get(0));
	}
}
