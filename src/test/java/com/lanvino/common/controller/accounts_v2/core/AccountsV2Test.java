package com.lanvino.common.controller.accounts_v2.core;

import static com.lanvino.common.AppTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanvino.common.AppTests;
import com.lanvino.common.BriaApplication;
import com.lanvino.common.R;
import com.lanvino.common.controller.accounts_v2.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts_v2.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts_v2.core.registration.IRegistrationManagerObserver;
import com.lanvino.common.controller.accounts_v2.core.registration.RegistrationManagerFactory;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.legacy_push.ELegacyPushRegistrationState;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.sip.ESipRegistrationState;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable;
import com.lanvino.stubs.push.PushServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * The app starts with FeatureTestV2Accounts on (stored from an earlier run), so the v2 accounts
 * controller runs. The licence is refused, so the facade refuses to enable; the account's own registration manager
 * then registers SIP through the SDK stand-in, the state reaches the facade's observers, and in the background the
 * SIP channel gives way to the legacy push channel, which registers with the loopback push server (and is dropped
 * once SIP registers again in the foreground); an XMPP account's disconnect is no failure.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AccountsV2Test.V2App.class)
public class AccountsV2Test {

	public static class V2App extends BriaApplication {
		@Override
		public void onCreate() {
			Settings.get(this).set(ESetting.FeatureTestV2Accounts, true);
			super.onCreate();
		}
	}

	/** The facade holds its observers weakly. */
	private IAccountsStateObserver mObserver;

	static AccountTemplate template(Settings settings, EAccountType type, String user, String domain) {
		AccountTemplate t = new AccountTemplate(settings.getGenericTemplate(type).getId(), settings.getGenericTemplate(type));
		t.set(EAccountSetting.UserName, user);
		t.set(EAccountSetting.Domain, domain);
		t.set(EAccountSetting.Password, "secret");
		t.set(EAccountSetting.UsePushNotifications, true);
		return t;
	}

	/** The app's own registration manager for enabled account data, its states kept in {@code states}. */
	/** The account data of the managers made below: a manager holds it weakly, as the app's accounts hold theirs. */
	private static final List<AccountData> sManagedData = new ArrayList<>();

	static AbstractRegistrationManager manager(Context context, AccountTemplate t, List<ERegistrationState> states) {
		AccountData data = new AccountData(t);
		sManagedData.add(data);
		data.set(EAccountSetting.Enabled, true);
		return RegistrationManagerFactory.createInstance(context, SipStackManagerInstanceObservable.getObservable().blockingFirst().getSipPhone(),
				new IRegistrationManagerObserver() {
					public void onStateChanged(ERegistrationState state) { states.add(state); }
					public void onChannelStateChanged(IRegistrationChannelState state) { }
				}, data, false);
	}

	@Test
	public void sipRegistersAndGivesWayToPushInBackground() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AppTests.start();
		PushServer server = new PushServer().fail(503);
		Settings settings = Settings.get(context);
		settings.set(ESetting.PushServerUrl, server.getUrl());
		settings.set(ESetting.PushGcmApiKey, "api-key");
		settings.set(ESetting.GcmRegistrationId, "device-token");
		Accounts accounts = (Accounts) Accounts.get(context);
		List<ERegistrationState> states = Collections.synchronizedList(new ArrayList<>());
		Set<ERegistrationChannel> reported = Collections.synchronizedSet(EnumSet.noneOf(ERegistrationChannel.class));
		accounts.attachStateObserver(mObserver = new IAccountsStateObserver() {
			public void onStateChanged(Account account, ERegistrationState state) { states.add(state); }
			public void onChannelStateChanged(Account account, IRegistrationChannelState state) { reported.add(state.getChannel()); }
		});

		AccountTemplate t = template(settings, EAccountType.Sip, "alice", "127.0.0.1");
		Account alice = accounts.createAccount(t).getAccount();
		assertNotNull(alice.getRegistrationManager());
		// the new channels report their first states on their own threads, and each report clears the account's error
		await(() -> reported.containsAll(EnumSet.of(ERegistrationChannel.Sip, ERegistrationChannel.LegacyPush)));
		try {
			// The licence is refused: the facade does not enable, and says why.
			accounts.enableAccount(alice);
			assertFalse(alice.getBool(EAccountSetting.Enabled));
			assertEquals(context.getString(R.string.tLicenseVerificationDidNotPass), alice.getError().getMessage(context, alice.getData()));

			// Behind the check: the account's own registration manager registers SIP; the state reaches the observers.
			alice.getData().set(EAccountSetting.Enabled, true);
			alice.getRegistrationManager().onEnable();
			await(() -> states.contains(ERegistrationState.Registered));
			assertEquals(ESipRegistrationState.Registered, alice.getChannelState(ERegistrationChannel.Sip));

			// A manager of the app's own for the same account, in the background: after 5 s SIP unregisters and
			// the legacy push channel registers with the push server (after one refused try).
			AbstractRegistrationManager manager = manager(context, t, new ArrayList<>());
			manager.onCreate();
			await(() -> manager.getChannelState(ERegistrationChannel.Sip) == ESipRegistrationState.Registered);
			manager.onBackground();
			await(() -> manager.getChannelState(ERegistrationChannel.LegacyPush) == ELegacyPushRegistrationState.Registered);
			List<String> requests = server.getRequests();
			assertEquals(2, requests.size());
			assertTrue(requests.get(1).startsWith("Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes())));
			assertTrue(requests.get(1), requests.get(1).contains("\"token\":\"device-token\"") && requests.get(1).contains("\"subscribe\":true"));
			await(() -> manager.getChannelState(ERegistrationChannel.Sip).getState() == ERegistrationState.Unregistered);
			assertEquals(ERegistrationState.Registered, manager.getState());

			// Foreground: SIP registers again, and then the push registration is dropped.
			manager.onForeground();
			await(() -> manager.getChannelState(ERegistrationChannel.LegacyPush) == ELegacyPushRegistrationState.Unregistered);
			assertTrue(server.getRequests().get(2).contains("\"subscribe\":false"));
			assertEquals(ESipRegistrationState.Registered, manager.getChannelState(ERegistrationChannel.Sip));

			// An XMPP account's manager: connecting, then a disconnect goes through Unregistering, not a failure.
			List<ERegistrationState> xmppStates = Collections.synchronizedList(new ArrayList<>());
			AbstractRegistrationManager xmppManager = manager(context, template(settings, EAccountType.Xmpp, "bob", "chat.example.com"), xmppStates);
			xmppManager.onCreate();
			await(() -> xmppStates.contains(ERegistrationState.Registered));
			xmppManager.onDisable();
			await(() -> xmppManager.getState() == ERegistrationState.Unregistered);
			assertTrue(xmppStates.contains(ERegistrationState.Unregistering));
			assertFalse(xmppStates.contains(ERegistrationState.RegistrationFailed));

			// A stored SMS API account whose channel has reported nothing yet does not stop a settings change.
			Account sms = accounts.createAccount(template(settings, EAccountType.SmsApi, "1001", "sms.example.com")).getAccount();
			settings.set(ESetting.Allow3gCall, false);
			assertEquals(ERegistrationState.Unregistered, sms.getState());
		} finally {
			server.stop();
		}
	}
}
