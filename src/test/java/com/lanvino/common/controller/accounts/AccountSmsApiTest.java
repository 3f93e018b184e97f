package com.lanvino.common.controller.accounts;

import android.content.Context;
import android.os.Looper;

import com.lanvino.common.controller.ControllerObservable;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.framework.ComponentLifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 7 job 8 from the app's start: an SMS API account's status follows the remote-sync connection that its
 * registration opens (RemoteSync on the SDK stand-in): no sync server fails; edited to name one, it connects and
 * registers.
 * The licence refuses, so the account is enabled and registered as enableAccount does behind its check.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSmsApiTest {

	private static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10_000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	@Test
	public void smsApiAccountFollowsTheSyncConnection() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ControllerObservable.getObservable().timeout(30, TimeUnit.SECONDS).blockingFirst();
		ComponentLifecycle.INSTANCE.track(8388616).filter(e -> e.getState() == 3).timeout(30, TimeUnit.SECONDS).blockingFirst();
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
