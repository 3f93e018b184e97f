package com.lanvino.common.controller.accounts;

import android.app.Application;
import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IRealCtrlBase;
import com.lanvino.common.controller.billing.BillingCtrl;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.license.LicenseController;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Issue 7, jobs 1-3: accounts through the v1 AccountsCtrl with the real settings, licence,
 * billing controllers and SIP stack (SDK stand-in); controllers it only notifies are inert.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountsCtrlTest {
	private final Context mContext = RuntimeEnvironment.getApplication();
	private final List<EAccountStatus> mStatuses = Collections.synchronizedList(new ArrayList<>());
	private IRealCtrlBase<?, ?> mLicense;
	private SettingsCtrl mSettingsCtrl;
	private AccountsCtrl mAccounts;

	@After
	public void tearDown() {
		Settings.get(mContext).destroy();
	}

	/** Events of a controller this test only notifies: every call answers the type's default. */
	private static Object inert(Class<?> type) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
			Class<?> r = m.getReturnType();
			if (r == boolean.class) return false;
			if (r == int.class || r == long.class || r == short.class || r == byte.class) return 0;
			if (r == float.class || r == double.class) return 0.0;
			return m.getName().equals("toString") ? type.getSimpleName() : null;
		});
	}

	private static IRealCtrlBase<?, ?> ctrl(Object events) {
		return (IRealCtrlBase<?, ?>) Proxy.newProxyInstance(IRealCtrlBase.class.getClassLoader(), new Class<?>[] {IRealCtrlBase.class},
				(p, m, a) -> m.getName().equals("getEvents") ? events : inert(m.getReturnType()));
	}

	private IController controller() {
		return (IController) Proxy.newProxyInstance(IController.class.getClassLoader(), new Class<?>[] {IController.class}, (p, m, a) -> {
			switch (m.getName()) {
				case "getAccountsCtrl": return mAccounts;
				case "getSettingsCtrl": return mSettingsCtrl;
				case "getLicenseCtrl": return mLicense;
				case "getBillingCtrl": return new BillingCtrl(mContext);
			}
			if (m.getReturnType() == IRealCtrlBase.class) {
				Class<?> events = (Class<?>) ((ParameterizedType) m.getGenericReturnType()).getActualTypeArguments()[1];
				return ctrl(inert(events));
			}
			return null;
		});
	}

	/** The app's start of the accounts controller and the SIP stack. */
	private void start(boolean licensed) {
		BriaGraph.INSTANCE.initialize((Application) mContext);
		mLicense = licensed ? ctrl(Proxy.newProxyInstance(ILicenseCtrlActions.class.getClassLoader(),
				new Class<?>[] {ILicenseCtrlActions.class}, (p, m, a) -> m.getReturnType() == boolean.class ? true : null))
				: new LicenseController(mContext);
		IController controller = controller();
		mSettingsCtrl = new SettingsCtrl(mContext);
		mSettingsCtrl.onStartCtrl(controller);
		mAccounts = new AccountsCtrl(mContext);
		mAccounts.onStartCtrl(controller);
		mAccounts.onStackManagerInitialized(new SipStackManager(mContext, new SipPhoneAndroid(mContext), controller));
		mAccounts.attachObserver(new IAccountsCtrlObserver() {
			public void onAccountsChanged(AccountsChangeInfo info) { }
			public void onPrimaryAccountChanged(Account account) { }
			public void onAccountStatusChanged(Account account, boolean isPushTunnel) { mStatuses.add(account.getAccountStatus()); }
			public void onAccountVMNumberChanged(VoiceMail voiceMail) { }
			public void onVpnConnectionFailed(int code, String message) { }
		});
	}

	private void restart() {
		// the process ends: settings are read back from storage by a new controller
		Settings.get(mContext).destroy();
		start(false);
	}

	private AccountTemplate template(EAccountType type, String user, String domain) {
		AccountTemplate generic = Settings.get(mContext).getGenericTemplate(type);
		AccountTemplate t = new AccountTemplate(generic.getId(), generic);
		t.set(EAccountSetting.UserName, user);
		t.set(EAccountSetting.Domain, domain);
		t.set(EAccountSetting.Password, "secret");
		t.set(EAccountSetting.Enabled, false);
		return t;
	}

	private void settle() {
		for (int i = 0; i < 5; i++) {
			SdkThread.awaitIdle();
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void createEditRemoveKeptAcrossRestart() {
		start(false);
		assertEquals(EAccountResult.Success, mAccounts.createAccount(template(EAccountType.Sip, "alice", "sip.example.com")));
		assertEquals(EAccountResult.Success, mAccounts.createAccount(template(EAccountType.Xmpp, "bob", "chat.example.com")));
		Account sip = mAccounts.getAccounts(EAccountType.Sip).get(0);
		sip.set(EAccountSetting.DisplayName, "Alice");
		assertEquals(EAccountResult.Success, mAccounts.changeAccount(sip, false));

		restart();
		assertEquals(2, mAccounts.getAccounts().size());
		assertEquals("Alice", mAccounts.getAccounts(EAccountType.Sip).get(0).getStr(EAccountSetting.DisplayName));
		Account xmpp = mAccounts.getAccounts(EAccountType.Xmpp).get(0);
		assertEquals("bob", xmpp.getStr(EAccountSetting.UserName));
		assertEquals(EAccountResult.Success, mAccounts.removeAccount(xmpp));

		restart();
		assertEquals(1, mAccounts.getAccounts().size());
		assertTrue(mAccounts.getAccounts(EAccountType.Xmpp).isEmpty());
	}

	@Test
	public void enableRegistersThroughTheStackAndDisableUnregisters() {
		start(true);
		mAccounts.createAccount(template(EAccountType.Sip, "carol", "sip.example.com"));
		Account account = mAccounts.getAccounts().get(0);

		assertEquals(EAccountResult.Success, mAccounts.enableAccount(account));
		settle();
		assertEquals(EAccountStatus.Registered, account.getAccountStatus());
		assertTrue(mStatuses.contains(EAccountStatus.Registered));
		assertEquals(1, mAccounts.getActiveAccounts(EAccountType.Sip).size());

		mAccounts.disableAccount(account, true);
		settle();
		assertFalse(account.getAccountStatus().isRegistered());
		assertTrue(mAccounts.getActiveAccounts().isEmpty());
	}

	@Test
	public void licenceRefusedEndsInLicenseCheckFailed() {
		start(false);
		mAccounts.createAccount(template(EAccountType.Sip, "dave", "sip.example.com"));
		Account account = mAccounts.getAccounts().get(0);

		assertEquals(EAccountResult.LicenseCheckFailed, mAccounts.enableAccount(account));
		settle();
		assertFalse(account.isEnabled());
		assertEquals(mContext.getString(com.lanvino.common.R.string.tLicenseVerificationDidNotPass), account.getRegistrationErrorMessage());
		assertFalse(mStatuses.contains(EAccountStatus.Registered));
	}

	@Test
	public void queriesAndPrimaryAccount() {
		start(true);
		mAccounts.createAccount(template(EAccountType.Xmpp, "erin", "chat.example.com"));
		mAccounts.createAccount(template(EAccountType.Sip, "frank", "sip.example.com"));
		// SIP sorts before XMPP
		assertEquals(EAccountType.Sip, mAccounts.getAccounts().get(0).getType());
		Account frank = mAccounts.getAccounts(EAccountType.Sip).get(0);
		// the generic template enables the new account; user@domain lookups see enabled accounts
		settle();
		assertEquals(frank, mAccounts.getAccountForUserAtDomain("frank@sip.example.com", EAccountType.Sip));
		assertNull(mAccounts.getAccountForUserAtDomain("nobody@sip.example.com", EAccountType.Sip));
		assertEquals(frank, mAccounts.getAccount(frank.getId()));

		mAccounts.setPrimaryAccount(frank);
		assertTrue(mAccounts.isPrimaryAccount(frank));
		assertEquals(frank, mAccounts.getPrimaryAccount());
	}
}
