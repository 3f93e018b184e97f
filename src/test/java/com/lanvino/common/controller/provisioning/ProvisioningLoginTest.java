/*
 * Checks the whole provisioning login flow against a local stub server in one test. The steps
 * depend on one another and must run in order: a login during a call, the call's end, the applied
 * results, logout, a failed login, and a login to the default host. The login is answered while an
 * incoming call exists, and the answer is applied only after the call ends. The applied results
 * include settings, GUI visibilities (one of them from a GUI behaviour), the grace-period expiry,
 * one account and the SCA lines, and the log shows the password only masked. Logout clears these
 * again. A wrong password reports ProvLoginError through the observer attached at the start.
 */
package com.lanvino.common.controller.provisioning;

import static com.lanvino.common.AppTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.provisioning.core.EProvisioningError;
import com.lanvino.common.controller.provisioning.core.EProvisioningState;
import com.lanvino.common.controller.provisioning.core.ProvisioningError;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.stubs.provisioning.ProvisioningServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * From the app's start: a login answered during a call waits for the call's end, then applies settings,
 * GUI visibilities (also from a GUI behaviour), the login's grace period, accounts and SCA lines, with no secret in the log; logout clears them; a wrong password ends
 * in ProvLoginError. One app start per JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningLoginTest {

	@Test
	public void loginAppliesProvisioningAndLogoutClearsIt() throws Exception {
		Controller controller = AppTests.start();
		IProvisioningCtrlActions prov = Controllers.get().provisioning;
		// Collects errors reported to the provisioning observer; the wrong-password step waits on
		// this list.
		List<ProvisioningError> errors = new ArrayList<>();
		controller.getProvisioningCtrl().getObservable().attachObserver(new ProvisioningObserverAdapter() {
			@Override
			public void onProvisioningError(ProvisioningError aError) {
				errors.add(aError);
			}
		});
		// The stub accepts only "alice" with "s3cret". Each helper call adds one item to its
		// answer, and each assertion below checks one of them.
		ProvisioningServer server = new ProvisioningServer("alice", "s3cret")
				.loginData("refreshTimeValue", "3600")
				.loginData("loginExpirationGracePeriod", "2592000")
				.guiBehaviour("hideAddAccountButton", "true")
				.coreData("maxAccounts", "4")
				.guiElement("GuiViewPreferences", "autoLogin", true)
				.scaLine("sip:2001@127.0.0.1")
				.account(new ProvisioningServer.Account("sip", "accountName", "Work", "username", "1001",
						"domain", "127.0.0.1", "password", "secret"));
		// The finally block stops the server even when an assertion fails.
		try {
			CallData call = new CallData(901, 1, "", "1001", "example.com");
			call.setCallState(ICallStateObserver.ECallStates.STATE_INCOMING);
			// An active incoming call is what makes the login answer wait before it is applied.
			AppTests.stack().getCallManager().addCall(call);
			prov.logIn("alice", "s3cret", server.getUrl(), true);
			await(() -> server.getRequests().size() == 1);
			// The pause and the idle give the login a chance to finish. It is still TryingToLogin
			// after them, which shows the answer is held back while the call is active.
			Thread.sleep(500);
			AppTests.idle();
			assertEquals(EProvisioningState.TryingToLogin, prov.getLoginState());
			// Ending the call releases the held answer, so the state can reach LoggedIn.
			Controllers.get().phone.hangupAll();
			await(() -> prov.getLoginState() == EProvisioningState.LoggedIn);
			assertEquals(Collections.singletonList("sip:2001@127.0.0.1"), Controllers.get().settings.getList(ESetting.ScaMonitoredLines, String.class));
			// The request is logged with the password replaced by ten asterisks.
			assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("password=\"**********\"")));
			// Neither the login password nor the account password provisioned by the server
			// appears anywhere in the log.
			assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains("s3cret") || l.msg.contains("secret")));
			assertTrue(server.getRequests().get(0).contains("user=\"alice\""));
			assertEquals("3600", Controllers.get().settings.getStr(ESetting.ProvisioningRefreshTimeValue));
			assertEquals(EGuiVisibility.Hidden, Controllers.get().settings.getMap(ESetting.GuiVisibilities, EGuiElement.class,
					EGuiVisibility.class).get(EGuiElement.AutoLogin));
			assertEquals(EGuiVisibility.Hidden, Controllers.get().settings.getMap(ESetting.GuiVisibilities, EGuiElement.class,
					EGuiVisibility.class).get(EGuiElement.AddAccountButton));
			// a grace period of 30 days ends 30 days from now
			assertTrue(Controllers.get().settings.getLong(ESetting.ProvisioningLoginExpiration) > System.currentTimeMillis() + 29 * 24 * 3600 * 1000L);
			List<Account> accounts = Controllers.get().accounts.getAccounts();
			assertEquals(1, accounts.size());
			assertEquals("1001", accounts.get(0).getStr(EAccountSetting.UserName));

			prov.logOut();
			await(() -> prov.getLoginState() == EProvisioningState.LoggedOut);
			assertTrue(Controllers.get().settings.getBool(ESetting.AutologinDisabled));
			assertEquals("", Controllers.get().settings.getStr(ESetting.ProvisioningRefreshTimeValue));
			assertTrue(Controllers.get().settings.getList(ESetting.ScaMonitoredLines, String.class).isEmpty());
			// Accounts are removed asynchronously after logout, so the test waits for the list to
			// empty.
			await(() -> Controllers.get().accounts.getAccounts().isEmpty());

			prov.logIn("alice", "wrong", server.getUrl(), true);
			await(() -> !errors.isEmpty());
			assertEquals(EProvisioningError.ProvLoginError, errors.get(0).getError());
			// The error text is the one the stub returns for a bad password.
			assertEquals("Invalid username or password", errors.get(0).getErrorMsg());

			// with the default host the request goes to the stored server, not to the given one
			int requests = server.getRequests().size();
			prov.logIn("alice", "wrong", "http://127.0.0.1:9/", true, true);
			// One more request on the stub proves this login reached the stored server and not the
			// given URL.
			await(() -> server.getRequests().size() == requests + 1);
		} finally {
			server.stop();
		}
	}
}
