package com.lanvino.common.controller.accounts;

import android.content.Context;
import android.os.Bundle;

import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.push.ParsedPushMessage;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.lanvino.common.AppTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * From the app's start: the push controller's bookkeeping on the accounts. A push registration that the
 * server does not take marks the enabled push account failed; the server's error push moves its serving cluster and
 * ends its push; once disabled it counts among the failed push accounts; all of it is stored. The licence refuses,
 * so the account is enabled as enableAccount does behind its check.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountPushTest {

	@Test
	public void pushStateOfAnAccount() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AppTests.start();
		Controllers c = Controllers.get();
		c.settings.set(ESetting.FeaturePush, true);
		c.settings.set(ESetting.PushAccountsManagedByClient, true);
		c.settings.set(ESetting.GcmRegistrationId, "token-1");
		c.settings.set(ESetting.PushServerUrl, "http://127.0.0.1:9/push"); // nothing listens there
		AccountTemplate t = AppTests.template(EAccountType.Sip, "alice", "sip.example.com");
		t.set(EAccountSetting.UsePushNotifications, true);
		t.set(EAccountSetting.AllowIncomingCalls, true);
		t.set(EAccountSetting.PushAccountUUID, "uuid-7");
		Account alice = AppTests.create(t);

		alice.enable();
		assertEquals(alice, c.accounts.getEnabledPushAccounts(EAccountType.Sip).get(0));
		c.push.registerToPushServer(true, false);
		await(() -> alice.getBool(EAccountSetting.IsPushRegistrationFailure));
		assertFalse(c.settings.getBool(ESetting.PushRegistered));

		Bundle push = new Bundle();
		push.putString("event", "serviceError");
		push.putString("accountUUID", "uuid-7");
		push.putString("servingClusterURL", "https://cluster-2.example.com");
		c.push.handlePushMessage(ParsedPushMessage.parseFromBundle(push));
		assertEquals("https://cluster-2.example.com", alice.getStr(EAccountSetting.ServingClusterUrl));
		assertFalse(alice.getBool(EAccountSetting.IsPushActive));

		c.accounts.disableAccount(alice, true);
		assertEquals(alice, c.accounts.getPushRegistrationFailedAccounts(EAccountType.Sip).get(0));
		Settings.get(context).destroy();
		Account stored = new AccountsPersister(Settings.get(context)).getAccount(alice.getId());
		assertEquals("https://cluster-2.example.com", stored.getStr(EAccountSetting.ServingClusterUrl));
		assertTrue(stored.getBool(EAccountSetting.IsPushRegistrationFailure));
	}
}
