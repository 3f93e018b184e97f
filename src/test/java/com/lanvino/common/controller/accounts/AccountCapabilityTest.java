/*
 * Checks that call capability follows the active network type for an account set to keep calls off
 * cell data. A SIP account is built from the generic template and logged in through the stack's
 * registration manager. The shadowed connectivity is then switched from WiFi to mobile, and each
 * time the accounts controller is asked whether the account may call.
 */
package com.lanvino.common.controller.accounts;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static com.lanvino.common.AppTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the app's start: a registered SIP account can call on WiFi but not on cell data when the account
 * keeps calls off cell data. The licence refuses, so the account is enabled and logged in as enableAccount does
 * behind its check.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountCapabilityTest {
	private final Context mContext = RuntimeEnvironment.getApplication();

	/**
	 * Sets the shadow's active network to a connected one of the given type. It then broadcasts
	 * CONNECTIVITY_ACTION and idles the main looper, so receivers on the main thread see the
	 * change before the next check.
	 */
	private void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED));
		mContext.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void callAndVideoCapability() throws Exception {
		AppTests.start();
		Controllers c = Controllers.get();
		AccountTemplate t = AppTests.template(EAccountType.Sip, "alice", "sip.example.com");
		// Set on the template before the account is created, so the created account carries it.
		t.set(EAccountSetting.Disable3gCallAcc, true);
		Account alice = AppTests.create(t);
		network(ConnectivityManager.TYPE_WIFI);

		alice.enable();
		// A return of 0 from loginAccount is expected. Registration completes asynchronously, so
		// await polls isRegistered.
		assertEquals(0, SipStackManagerInstanceObservable.getObservable().blockingFirst().getRegistrationManager().loginAccount(alice));
		await(alice::isRegistered);
		assertTrue(c.accounts.accountCanMakeCall(alice));

		// Only the network type differs from the previous check.
		network(ConnectivityManager.TYPE_MOBILE);
		assertFalse(c.accounts.accountCanMakeCall(alice));
	}
}
