package com.lanvino.common;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.ControllerObservable;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.framework.ComponentLifecycle;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The tests' shared waits (the app's start, its SIP stack, polling for a condition) and the account they create through the app. */
public final class AppTests {

	private AppTests() {
	}

	/** Waits (30 s at most) for the controller hub and for its components to be started; returns the hub's Controller. */
	public static Controller start() {
		Controller controller = ControllerObservable.getObservable().timeout(30, TimeUnit.SECONDS).blockingFirst();
		ComponentLifecycle.INSTANCE.track(8388616).filter(e -> e.getState() == 3).timeout(30, TimeUnit.SECONDS).blockingFirst();
		return controller;
	}

	/** Waits (30 s at most) for the SIP stack manager and returns it. */
	public static SipStackManager stack() {
		return SipStackManagerInstanceObservable.getObservable().timeout(30, TimeUnit.SECONDS).blockingFirst();
	}

	/** The running app's generic template of that type, with user name, domain and password "pw" set. */
	public static AccountTemplate template(EAccountType type, String user, String domain) {
		AccountTemplate generic = Controllers.get().settings.getGenericTemplate(type);
		AccountTemplate t = new AccountTemplate(generic.getId(), generic);
		t.set(EAccountSetting.UserName, user);
		t.set(EAccountSetting.Domain, domain);
		t.set(EAccountSetting.Password, "pw");
		return t;
	}

	/** Creates the template's account through the app's accounts; returns the first stored account of its type. */
	public static Account create(AccountTemplate t) {
		Controllers.get().accounts.createAccount(t);
		return Controllers.get().accounts.getAccounts(t.getAccountType()).get(0);
	}

	/** Polls value, idling the main looper between tries, until it gives neither null nor false; returns that; fails "timed out" after 30 s. */
	public static <T> T await(Callable<T> value) throws Exception {
		return poll(value, true);
	}

	/** As {@link #await}, but leaves the main looper alone, for the tests whose waits never idled it. */
	public static <T> T awaitWithoutIdling(Callable<T> value) throws Exception {
		return poll(value, false);
	}

	/** Sleeps 50 ms, then runs what the main looper holds. */
	public static void idle() throws InterruptedException {
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The one polling loop behind await and awaitWithoutIdling. */
	private static <T> T poll(Callable<T> value, boolean idleMainLooper) throws Exception {
		long end = System.currentTimeMillis() + 30_000;
		T v;
		while ((v = value.call()) == null || Boolean.FALSE.equals(v)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			if (idleMainLooper) {
				shadowOf(Looper.getMainLooper()).idle();
			}
			Thread.sleep(20);
		}
		return v;
	}
}
