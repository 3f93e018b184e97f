package com.lanvino.common.sdkwrapper;

import android.app.Application;
import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IRealCtrlBase;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.counterpath.sdk.SdkThread;
import com.counterpath.sdk.SipMwiApi;
import com.counterpath.sdk.android.SipPhoneAndroid;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Issue 4: SIP login/logout through RegistrationManager ($1) and the MWI count, on the SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RegistrationManagerTest {
	private final Context mContext = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		Settings.get(mContext).destroy();
	}

	private static Object inert(Class<?> type) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
			Class<?> r = m.getReturnType();
			if (r == boolean.class) return false;
			if (r == int.class || r == long.class) return 0;
			return r == List.class ? new ArrayList<>() : null;
		});
	}

	private IController controller(SettingsCtrl settings) {
		return (IController) Proxy.newProxyInstance(IController.class.getClassLoader(), new Class<?>[] {IController.class}, (p, m, a) -> {
			if (m.getName().equals("getSettingsCtrl")) return settings;
			if (m.getReturnType() != IRealCtrlBase.class) return null;
			Object events = inert((Class<?>) ((ParameterizedType) m.getGenericReturnType()).getActualTypeArguments()[1]);
			return Proxy.newProxyInstance(IRealCtrlBase.class.getClassLoader(), new Class<?>[] {IRealCtrlBase.class},
					(p2, m2, a2) -> m2.getName().equals("getEvents") ? events : null);
		});
	}

	private static void settle() {
		for (int i = 0; i < 5; i++) {
			SdkThread.awaitIdle();
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void loginRegistersReportsVoicemailAndLogoutUnregisters() {
		BriaGraph.INSTANCE.initialize((Application) mContext);
		SipStackManager stack = new SipStackManager(mContext, new SipPhoneAndroid(mContext), controller(new SettingsCtrl(mContext)));
		RegistrationManager rm = stack.getRegistrationManager();
		List<EAccountStatus> statuses = Collections.synchronizedList(new ArrayList<>());
		List<VoiceMail> voiceMails = Collections.synchronizedList(new ArrayList<>());
		rm.attachObserver(new IRegistrationManagerObserver() {
			public void onAccountStatusChanged(Account a, com.counterpath.sdk.SipAccount s, EAccountStatus status, int sdk, int code, String msg) { statuses.add(status); }
			public void onVpnConnectionFailed(int code, String msg) { }
		});
		stack.getMwiManager().attachObserver(voiceMails::add);

		Map<String, Object> values = new HashMap<>();
		values.put("Type", "Sip");
		values.put("Nickname", "acc_0");
		values.put("UserName", "alice");
		values.put("Domain", "sip.example.com");
		values.put("Password", "pw");
		values.put("Enabled", true);
		values.put("MwiSubscription", true);
		values.put("VMNumber", "*97");
		Account account = new Account(values);

		assertEquals(0, rm.loginAccount(account));
		settle();
		assertTrue(statuses.toString(), statuses.contains(EAccountStatus.Registered));
		assertTrue(rm.isConnected("acc_0"));

		SipMwiApi.get(rm.sipAccounts.get(account)).deliverMessageSummary(3, 2);
		settle();
		VoiceMail last = voiceMails.get(voiceMails.size() - 1);
		assertEquals(3, last.getNewMessageCount());
		assertEquals(2, last.getSavedMessageCount());
		assertEquals("acc_0", last.getAccountNickname());

		statuses.clear();
		rm.logoutAccount("acc_0");
		settle();
		assertTrue(statuses.toString(), statuses.contains(EAccountStatus.Unregistered));
		assertTrue(!rm.isConnected("acc_0"));
	}
}
