package com.lanvino.common.controller.contacts.bw;

import static com.lanvino.common.AppTests.await;
import static org.junit.Assert.assertEquals;

import com.broadsoft.xsi.XsiServer;
import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.uireusable.dataprovider.IFilterableSimpleDataProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * Issue 11 job 4 from the app's start: once a SIP account registers with BroadWorks on, AccountsCtrl gives it the
 * XSI credentials and reloads the BroadWorks data; the enterprise directory comes from the XSI stand-in and is
 * searched by name. The licence refuses, so the account is enabled and logged in as enableAccount does behind its
 * check.
 */
@RunWith(RobolectricTestRunner.class)
public class BWDirectoryTest {

	private XsiServer mServer;

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void directoryLoadsAfterRegistrationAndIsSearched() throws Exception {
		mServer = new XsiServer("alice@bw.example", "xsi-pw", Arrays.asList(
				new XsiServer.Entry("directory", "userId", "bob@bw.example", "firstName", "Bob", "lastName", "Stone",
						"number", "2001", "extension", "201", "email", "bob@bw.example"),
				new XsiServer.Entry("directory", "userId", "carol@bw.example", "firstName", "Carol", "lastName", "Bay",
						"number", "2002")));
		AppTests.start();
		SipStackManager stack = AppTests.stack();
		Controllers c = Controllers.get();
		c.settings.set(ESetting.BroadWorksXsiServer, mServer.getUrl());
		c.settings.set(ESetting.BroadWorksXsiUsername, "alice");
		c.settings.set(ESetting.BroadWorksXsiPassword, "xsi-pw");
		c.settings.set(ESetting.BroadWorksEnabled, true);
		AccountTemplate generic = Settings.get(RuntimeEnvironment.getApplication()).getGenericTemplate(EAccountType.Sip);
		AccountTemplate t = new AccountTemplate(generic.getId(), generic);
		t.set(EAccountSetting.UserName, "alice");
		t.set(EAccountSetting.Domain, "bw.example");
		t.set(EAccountSetting.Password, "sip-pw");
		c.accounts.createAccount(t);
		Account alice = c.accounts.getAccounts(EAccountType.Sip).get(0);

		IFilterableSimpleDataProvider<BWContactDataObject> directory = c.broadworksContacts.getDataProvider();
		alice.enable();
		stack.getRegistrationManager().loginAccount(alice);
		await(() -> alice.getAccountStatus() == EAccountStatus.Registered);
		await(() -> {
			directory.getFilter().filter("");
			return directory.getItemsCount() == 2;
		});
		assertEquals("xsi-pw", alice.getStr(EAccountSetting.BwPassword));

		directory.getFilter().filter("sto");
		await(() -> directory.getItemsCount() == 1);
		BWContactDataObject bob = directory.getItemAt(0);
		assertEquals("Bob", bob.getFirstName());
		assertEquals("2001", bob.getNumber());
	}
}
