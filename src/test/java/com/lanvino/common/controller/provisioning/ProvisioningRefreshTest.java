package com.lanvino.common.controller.provisioning;

import static com.lanvino.common.AppTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.provisioning.core.EProvisioningState;
import com.lanvino.common.controller.provisioning.core.ProvisioningError;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.stubs.provisioning.ProvisioningServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * From the app's start: stored credentials log in by themselves as the start reads them; the refresh waits
 * while offline and runs on reconnect; a failed refresh inside the grace period keeps the login.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningRefreshTest {
	private final Context mContext = RuntimeEnvironment.getApplication();

	private void network(boolean up) {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		mContext.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void autoLoginRefreshOfflineAndGrace() throws Exception {
		Controller controller = AppTests.start();
		ProvisioningCtrl ctrl = (ProvisioningCtrl) controller.getProvisioningCtrl();
		List<ProvisioningError> errors = new ArrayList<>();
		ctrl.getObservable().attachObserver(new ProvisioningObserverAdapter() {
			@Override
			public void onProvisioningError(ProvisioningError aError) {
				errors.add(aError);
			}
		});
		ProvisioningServer server = new ProvisioningServer("alice", "s3cret")
				.loginData("refreshTimeValue", "60")
				.loginData("loginExpirationGracePeriod", "3600");
		try {
			// stored credentials with auto-login, read as the app's start reads them
			ISettingsCtrlActions settings = Controllers.get().settings;
			Settings.Transaction t = settings.startTransaction();
			t.set(ESetting.ProvisioningAutoLogin, true);
			t.set(ESetting.AutologinDisabled, false);
			t.set(ESetting.ProvisioningUsername, "alice");
			t.set(ESetting.ProvisioningPassword, "s3cret");
			t.set(ESetting.ProvisioningRememberPassword, true);
			t.set(ESetting.ProvisioningServerUrl, server.getUrl());
			t.commitUpdates();
			ctrl.initializeUiConfigMaps();
			await(() -> ctrl.getLoginState() == EProvisioningState.LoggedIn);
			assertEquals(1, server.getRequests().size());
			long expires = settings.getLong(ESetting.ProvisioningLoginExpiration);
			assertTrue(expires > System.currentTimeMillis() + 3000_000L);

			// offline: the refresh due after 60 s waits for the network; the server will be busy for all 5 tries
			server.fail(503, 503, 503, 503, 503);
			network(false);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
			Thread.sleep(300);
			assertEquals(1, server.getRequests().size());

			// back online: the refresh runs, is retried while the server is busy, fails, and the grace period keeps the login
			network(true);
			await(() -> server.getRequests().size() == 6);
			Thread.sleep(300);
			shadowOf(Looper.getMainLooper()).idle();
			int sent = server.getRequests().size();
			assertEquals(EProvisioningState.LoggedIn, ctrl.getLoginState());
			assertTrue(errors.toString(), errors.isEmpty());
			assertTrue(settings.getLong(ESetting.ProvisioningLoginExpiration) >= expires);

			// the next refresh succeeds against the server again
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
			await(() -> server.getRequests().size() > sent);
			assertEquals(EProvisioningState.LoggedIn, ctrl.getLoginState());
		} finally {
			server.stop();
		}
	}
}
