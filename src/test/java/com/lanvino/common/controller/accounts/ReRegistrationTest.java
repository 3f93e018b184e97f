package com.lanvino.common.controller.accounts;

import android.app.Application;
import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IRealCtrlBase;
import com.lanvino.common.controller.billing.BillingCtrl;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EBatterySaverMode;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.counterpath.sdk.SdkThread;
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
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Issue 7 jobs 2 (registration) and 5: with a granted licence, which the app's start never has (its licence stand-in
 * refuses, see AccountsCtrlTest), an enabled SIP account registers through the SIP stack (SDK stand-in); it registers
 * again after a settings reload, leaves and returns with the battery saver in background/foreground, and follows the
 * network with WiFi-only registration. The licence is a test double; the other controllers the accounts controller
 * only notifies are inert.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReRegistrationTest {
	private final Context mContext = RuntimeEnvironment.getApplication();
	private SettingsCtrl mSettingsCtrl;
	private AccountsCtrl mAccounts;
	private SipStackManager mStack;

	@After
	public void tearDown() {
		Settings.get(mContext).destroy();
	}

	private static Object inert(Class<?> type) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
			Class<?> r = m.getReturnType();
			if (r == boolean.class) return m.getName().equals("isLicensed") || m.getName().equals("checkFeature");
			if (r == int.class || r == long.class || r == short.class || r == byte.class) return 0;
			if (r == float.class || r == double.class) return 0.0;
			return m.getName().equals("toString") ? type.getSimpleName() : null;
		});
	}

	private IController controller() {
		return (IController) Proxy.newProxyInstance(IController.class.getClassLoader(), new Class<?>[] {IController.class}, (p, m, a) -> {
			switch (m.getName()) {
				case "getAccountsCtrl": return mAccounts;
				case "getSettingsCtrl": return mSettingsCtrl;
				case "getBillingCtrl": return new BillingCtrl(mContext);
			}
			if (m.getReturnType() != IRealCtrlBase.class) return null;
			Object events = inert((Class<?>) ((ParameterizedType) m.getGenericReturnType()).getActualTypeArguments()[1]);
			return Proxy.newProxyInstance(IRealCtrlBase.class.getClassLoader(), new Class<?>[] {IRealCtrlBase.class},
					(p2, m2, a2) -> m2.getName().equals("getEvents") ? events : inert(m2.getReturnType()));
		});
	}

	private static void settle() {
		for (int i = 0; i < 6; i++) {
			SdkThread.awaitIdle();
			ShadowLooper.idleMainLooper();
		}
	}

	/** Battery-saver steps are spaced 5 s apart. */
	private static void later() {
		ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
		settle();
	}

	@Test
	public void accountRegistersAndReRegistersOnReloadSaverAndNetwork() {
		BriaGraph.INSTANCE.initialize((Application) mContext);
		IController controller = controller();
		mSettingsCtrl = new SettingsCtrl(mContext);
		mSettingsCtrl.onStartCtrl(controller);
		mAccounts = new AccountsCtrl(mContext);
		mAccounts.onStartCtrl(controller);
		mStack = new SipStackManager(mContext, new SipPhoneAndroid(mContext), controller);
		mAccounts.onStackManagerInitialized(mStack);
		assertTrue(((ILicenseCtrlActions) controller.getLicenseCtrl().getEvents()).isLicensed());

		AccountTemplate generic = Settings.get(mContext).getGenericTemplate(EAccountType.Sip);
		AccountTemplate t = new AccountTemplate(generic.getId(), generic);
		t.set(EAccountSetting.UserName, "carol");
		t.set(EAccountSetting.Domain, "sip.example.com");
		t.set(EAccountSetting.Password, "secret");
		t.set(EAccountSetting.Enabled, false);
		assertEquals(EAccountResult.Success, mAccounts.createAccount(t));
		Account account = mAccounts.getAccounts().get(0);

		// Job 2: enabling registers through the stack; disabling unregisters.
		assertEquals(EAccountResult.Success, mAccounts.enableAccount(account));
		settle();
		assertEquals(EAccountStatus.Registered, account.getAccountStatus());
		mAccounts.disableAccount(account, true);
		settle();
		assertFalse(account.getAccountStatus().isRegistered());
		mAccounts.enableAccount(account);
		settle();

		// Settings reload: a setting that needs the stack again re-initialises it and logs the account in again.
		mSettingsCtrl.getEvents().set(ESetting.SipT1Timeout, 600);
		settle();
		assertEquals(EAccountStatus.Registered, account.getAccountStatus());
		assertTrue(mStack.getRegistrationManager().isConnected(account.getStr(EAccountSetting.Nickname)));

		// Battery saver: background unregisters, foreground registers again.
		mSettingsCtrl.getEvents().set(ESetting.BatterySaver, EBatterySaverMode.Always);
		mAccounts.onAppInBackground();
		later();
		assertTrue(mAccounts.getInBatterySaver());
		assertEquals(EAccountStatus.Unregistered, account.getAccountStatus());
		mAccounts.onAppInForeground();
		later();
		assertFalse(mAccounts.getInBatterySaver());
		assertEquals(EAccountStatus.Registered, account.getAccountStatus());

		// Network changes with WiFi-only registration: off WiFi the accounts are disabled, back on WiFi enabled.
		mSettingsCtrl.getEvents().set(ESetting.BatterySaver, EBatterySaverMode.Never);
		mSettingsCtrl.getEvents().set(ESetting.FeatureWifiOnlyRegistration, true);
		mAccounts.onNetworkConnected(INetworkObserver.ENetworkType.MOBILE, null);
		settle();
		assertFalse(account.isEnabled());
		mAccounts.onNetworkConnected(INetworkObserver.ENetworkType.WIFI, null);
		settle();
		assertTrue(account.isEnabled());
		assertEquals(EAccountStatus.Registered, account.getAccountStatus());
	}
}
