/*
 * Runs the v2 registration managers for two account types from the app's start, with a loopback
 * push server. The server answers every request with one JSON body holding both expected keys. A
 * SIP account's manager first creates its public push account. In the background it subscribes
 * push while SIP unregisters, and the server must have logged exactly those two requests, both
 * with Basic authentication from the push key and secret. An SMS API account's manager reaches
 * Registering on its channel, and disabling it brings it to Unregistered.
 */
package com.lanvino.common.controller.accounts_v2.core;

import static com.lanvino.common.AppTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanvino.common.AppTests;
import com.lanvino.common.controller.accounts_v2.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts_v2.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.public_push.EPublicPushRegistrationState;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.sip.ESipRegistrationState;
import com.lanvino.common.controller.accounts_v2.core.registration.channels.sms_api.ESmsApiRegistrationState;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.stubs.push.PushServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * The other channels, with FeatureTestV2Accounts on from the app's start: with push accounts managed
 * by the client, a SIP account's manager creates its public push account on the push server and, in the background,
 * subscribes it there in place of SIP; an SMS API account's manager opens its remote-sync channel and closes it on
 * disable. (The licence refuses, so the app's own managers are driven behind the facade's check.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AccountsV2Test.V2App.class)
public class AccountsV2ChannelsTest {

	@Test
	public void publicPushAndSmsApiChannels() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AppTests.start();
		// One answer serves both the account creation and the public push request.
		PushServer server = new PushServer().answer("{\"accountRequest\":{},\"publicPushRequest\":{}}");
		try {
			Settings settings = Settings.get(context);
			// Set before any manager is made, since the managers are built from these settings.
			settings.set(ESetting.PushAccountsManagedByClient, true);
			settings.set(ESetting.PushServerUrl, server.getUrl());
			settings.set(ESetting.PushServerKey, "key");
			settings.set(ESetting.PushServerSecret, "s3");
			settings.set(ESetting.GcmRegistrationId, "device-token");
			settings.set(ESetting.FeatureSMSApi, true);

			AbstractRegistrationManager sip = AccountsV2Test.manager(context, AccountsV2Test.template(settings, EAccountType.Sip, "alice", "127.0.0.1"), new ArrayList<>());
			sip.onCreate();
			await(() -> sip.getChannelState(ERegistrationChannel.PublicPush) == EPublicPushRegistrationState.Created);
			await(() -> sip.getChannelState(ERegistrationChannel.Sip) == ESipRegistrationState.Registered);
			sip.onBackground();
			await(() -> sip.getChannelState(ERegistrationChannel.PublicPush) == EPublicPushRegistrationState.Registered);
			await(() -> sip.getChannelState(ERegistrationChannel.Sip).getState() == ERegistrationState.Unregistered);
			// The manager stays Registered overall while SIP is unregistered, because the push
			// channel carries it.
			assertEquals(ERegistrationState.Registered, sip.getState());
			List<String> requests = server.getRequests();
			assertEquals(2, requests.size());
			// The key and secret set above, encoded as in HTTP Basic authentication.
			String auth = "Basic " + Base64.getEncoder().encodeToString("key:s3".getBytes());
			assertTrue(requests.get(0), requests.get(0).startsWith(auth) && requests.get(0).contains("accountRequest"));
			assertTrue(requests.get(1), requests.get(1).startsWith(auth) && requests.get(1).contains("publicPushRequest"));

			AbstractRegistrationManager sms = AccountsV2Test.manager(context, AccountsV2Test.template(settings, EAccountType.SmsApi, "1001", "sms.example.com"), new ArrayList<>());
			sms.onCreate();
			// The overall state follows the SMS channel's Registering state.
			await(() -> sms.getChannelState(ERegistrationChannel.SmsApi) == ESmsApiRegistrationState.Registering);
			assertEquals(ERegistrationState.Registering, sms.getState());
			sms.onDisable();
			await(() -> sms.getState() == ERegistrationState.Unregistered);
		} finally {
			// Stopped even when an assertion fails, so the server does not outlive the test.
			server.stop();
		}
	}
}
