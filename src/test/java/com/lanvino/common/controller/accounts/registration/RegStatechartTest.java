/*
 * Drives the SIP and XMPP registration statecharts directly, without the app's controllers, and
 * checks the account statuses they report. Each test builds an Account from raw setting values,
 * creates an SDK account on a shared SipPhoneAndroid, attaches the chart's own handler to it and
 * starts the chart before logging in. Every status the chart reports lands in mStatuses, with its
 * message at the same index in mMessages, and the tests poll those lists or the chart's current
 * state name. SIP covers register, refresh and logout, then a failed register followed by retries.
 * XMPP covers connect and disconnect.
 */
package com.lanvino.common.controller.accounts.registration;

import android.app.Application;
import android.content.Context;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.network.INetworkObserver;
import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.SipAccountApi;
import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.android.SipPhoneAndroid;
import com.counterpath.sdk.pb.Xmpp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The SIP and XMPP registration statecharts driven by the SDK stand-in's events. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RegStatechartTest {
	private final Context mContext = RuntimeEnvironment.getApplication();
	private final SipPhoneAndroid mPhone = new SipPhoneAndroid(mContext);
	/**
	 * Synchronized because the observer appends while the test thread polls and reads these lists.
	 */
	private final List<EAccountStatus> mStatuses = Collections.synchronizedList(new ArrayList<>());
	private final List<String> mMessages = Collections.synchronizedList(new ArrayList<>());

	/**
	 * Settings come from the process-wide Settings.get, and no account ever has an active VPN.
	 */
	private final RegManager mRegManager = new RegManager() {
		public ISettingsCtrlActions getSettings() { return Settings.get(mContext); }
		public boolean isVpnActive(Account account) { return false; }
	};
	/**
	 * Each call adds one entry to each list, so a status and its message share an index.
	 */
	private final IRegStatusObserver mObserver = (account, status, sdkStatus, reason, code, message) -> {
		mStatuses.add(status);
		mMessages.add(message);
	};

	@After
	public void tearDown() {
		// Runs after every test, so neither the phone nor the settings carry over into the next
		// test.
		mPhone.destroy();
		Settings.get(mContext).destroy();
	}

	private static Account account(String type, String user, String domain) {
		// Keys are setting names as an Account reads them from a map; Enabled is true so the chart
		// treats the account as enabled.
		Map<String, Object> values = new HashMap<>();
		values.put("Type", type);
		values.put("UserName", user);
		values.put("Domain", domain);
		values.put("Password", "pw");
		values.put("Enabled", true);
		return new Account(values);
	}

	private void awaitStatus(EAccountStatus status) throws InterruptedException {
		// Polls every 50 ms, at most 100 times (about 5 s), then fails with the statuses seen so
		// far in the message.
		for (int i = 0; i < 100 && !mStatuses.contains(status); i++) {
			Thread.sleep(50);
		}
		assertTrue("no " + status + " in " + mStatuses, mStatuses.contains(status));
	}

	/** Waits (5 s at most) until the chart's innermost state is the named one. */
	private static void awaitState(SipRegStatechart chart, String state) throws InterruptedException {
		for (int i = 0; i < 100 && !state.equals(chart.getRegContext().getCurrentStateName(chart)); i++) {
			Thread.sleep(50);
		}
		assertEquals(state, chart.getRegContext().getCurrentStateName(chart));
	}

	/** A status event as the SDK sends it, through the chart's own SDK handler. */
	private static void sdkReports(SipRegStatechart chart, SipAccount sdk, int status, int code) {
		// The reason is 0 when no signalling code is given and 4 otherwise, so a code of 0 reports
		// no error.
		chart.getSipAccountHandler().onSipAccountStatusChangedEvent(sdk, new com.counterpath.sdk.pb.Account.AccountEvents.AccountStatusChangedEvent()
				.setAccountStatus(status).setAccountReason(code == 0 ? 0 : 4).setSignalingStatusCode(code));
	}

	@Test
	public void sipRegistersRefreshesAndUnregisters() throws Exception {
		Account account = account("Sip", "alice", "example.com");
		SipRegStatechart chart = new SipRegStatechart(mContext, mPhone, mRegManager, account, mObserver, "restricted", "no network");
		SipAccount sdk = SipAccountApi.get(mPhone).newAccount(new com.counterpath.sdk.pb.Account.AccountSettings()
				.setUsername("alice").setDomain("example.com").setPassword("pw"));
		// The handler goes on the SDK account before login, so status events the SDK sends reach
		// the chart.
		sdk.addHandler(chart.getSipAccountHandler());
		chart.setSdkAccount(sdk);
		chart.start(chart.getRegContext(), null);

		assertTrue(chart.login(INetworkObserver.ENetworkType.WIFI));
		awaitStatus(EAccountStatus.Registered);
		// The status just before Registered must be TryingToRegister.
		assertEquals(EAccountStatus.TryingToRegister, mStatuses.get(mStatuses.indexOf(EAccountStatus.Registered) - 1));

		// a refresh (the SDK reports refreshing, then registered) goes through SuccessRefreshing back to SuccessRegistered
		mStatuses.clear();
		sdk.applySettings();
		awaitStatus(EAccountStatus.Registered);
		awaitState(chart, "SuccessRegistered");
		// After clearing, a refresh adds exactly one Registered and no TryingToRegister.
		assertEquals(Collections.singletonList(EAccountStatus.Registered), mStatuses);

		mStatuses.clear();
		chart.logout();
		awaitStatus(EAccountStatus.Unregistered);
		// A plain logout must not pass through a failure.
		assertFalse(mStatuses.contains(EAccountStatus.RegistrationFailed));
	}

	@Test
	public void sipFailureReportsTheServerAnswer() throws Exception {
		// no domain: the stand-in's registrar answers with a failure
		Account account = account("Sip", "bob", "");
		SipRegStatechart chart = new SipRegStatechart(mContext, mPhone, mRegManager, account, mObserver, "restricted", "no network");
		SipAccount sdk = SipAccountApi.get(mPhone).newAccount(new com.counterpath.sdk.pb.Account.AccountSettings().setUsername("bob"));
		sdk.addHandler(chart.getSipAccountHandler());
		chart.setSdkAccount(sdk);
		chart.start(chart.getRegContext(), null);

		chart.login(INetworkObserver.ENetworkType.WIFI);
		awaitStatus(EAccountStatus.RegistrationFailed);
		// The message reported with RegistrationFailed, found through the shared index.
		String message = mMessages.get(mStatuses.indexOf(EAccountStatus.RegistrationFailed));
		assertFalse(message == null || message.isEmpty());
		assertFalse(mStatuses.contains(EAccountStatus.Registered));

		// the SDK retries: registering again, waiting after a failed retry, then a retry that registers
		mStatuses.clear();
		sdkReports(chart, sdk, 4, 0);
		// Each wait lets the chart finish a transition before the next event is sent.
		awaitState(chart, "FailedRetryRefresh");
		sdkReports(chart, sdk, 6, 408);
		awaitState(chart, "FailedWaiting");
		sdkReports(chart, sdk, 4, 0);
		// These two go back to back; the expected list below still needs one TryingToRegister and
		// then Registered from them.
		sdkReports(chart, sdk, 1, 200);
		awaitStatus(EAccountStatus.Registered);
		awaitState(chart, "SuccessRegistered");
		assertEquals(Arrays.asList(EAccountStatus.TryingToRegister, EAccountStatus.RegistrationFailed, EAccountStatus.TryingToRegister,
				EAccountStatus.Registered), mStatuses);
	}

	@Test
	public void xmppConnectsAndDisconnects() throws Exception {
		Account account = account("Xmpp", "carol", "chat.example.com");
		XmppRegStatechart chart = new XmppRegStatechart(mContext, mRegManager, account, mObserver);
		// The XMPP account uses the same phone as the SIP tests.
		XmppAccount sdk = XmppAccount.create(mPhone, new Xmpp.XmppAccountSettings().setUsername("carol").setDomain("chat.example.com").setPassword("pw"));
		sdk.addHandler(chart.getXmppAccountHandler());
		chart.setSdkAccount(sdk);
		chart.start(chart.getRegContext(), null);

		assertTrue(chart.login(INetworkObserver.ENetworkType.WIFI));
		awaitStatus(EAccountStatus.Registered);
		mStatuses.clear();
		chart.logout();
		awaitStatus(EAccountStatus.Unregistered);
	}
}
