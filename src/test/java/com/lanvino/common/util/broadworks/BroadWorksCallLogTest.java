/*
 * Drives the app's XSI call-log controller end to end against a local XSI server. It builds an
 * account with XSI credentials, points the settings at the server and triggers a reload, then
 * polls until both server entries are listed. It then checks the fetched entries' order, number
 * qualification and duration, the missed filter and count, and that a single delete and a
 * delete-all both empty the server's list. Last, it checks that the connection manager refuses a
 * wrong password with BroadWorksException.
 */
package com.lanvino.common.util.broadworks;

import static com.lanvino.common.AppTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.broadsoft.xsi.XsiServer;
import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.commlog.CallLogDataObject;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.commlog.local.LocalCallLogController;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * From the app's start: BroadWorksCommLogController fetches the XSI call logs from the stand-in
 * server the setting points at; missed filter, missed-call count, deletes reach the server; a refused login.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadWorksCallLogTest {

	/**
	 * Assigned as the test's first step; tearDown stops it after the test.
	 */
	private XsiServer mServer;

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void xsiLogsFetchedFilteredCountedAndDeleted() throws Exception {
		// Two server entries given as key/value pairs, one placed and one missed. The placed
		// call's answer and release times are 65000 ms apart, and its time is earlier than the
		// missed entry's, so it sorts second.
		mServer = new XsiServer("alice@bw.example", "pw", Arrays.asList(
				new XsiServer.Entry("placed", "callLogId", "1a", "connectedNumber", "2001", "connectedName", "Bob",
						"time", "2024-01-02T10:00:00.000+0000", "answerTime", "1700000000000", "releaseTime", "1700000065000"),
				new XsiServer.Entry("missed", "callLogId", "1b", "callingPresentationNumber", "2002",
						"callingPresentationName", "Carol", "time", "2024-01-03T10:00:00.000+0000")));
		// Starts the app and returns its controller; the account and settings below are applied to
		// this running instance.
		Controller controller = AppTests.start();
		Controllers c = Controllers.get();
		AccountTemplate generic = Settings.get(RuntimeEnvironment.getApplication()).getGenericTemplate(EAccountType.Sip);
		// The account's template is built from the generic SIP one; the domain set below is the
		// one appended to bare numbers, as the later check on the missed number shows.
		AccountTemplate t = new AccountTemplate(generic.getId(), generic);
		t.set(EAccountSetting.UserName, "alice");
		t.set(EAccountSetting.Domain, "bw.example");
		t.set(EAccountSetting.BwUserName, "alice");
		t.set(EAccountSetting.BwPassword, "pw");
		c.accounts.createAccount(t);
		// Points the XSI client at the local server's URL, whose port is known only once the
		// server runs.
		c.settings.set(ESetting.BroadWorksXsiServer, mServer.getUrl());
		c.settings.set(ESetting.BroadWorksEnterpriseCallLog, true);
		c.settings.set(ESetting.BroadWorksEnabled, true);
		// Asks for all XSI data to reload now that the account and settings are in place.
		controller.getBWServiceMgtCtrl().getEvents().reloadAllBroadWorksData();

		ICommLogCtrlEvents bw = controller.getBroadWorksCommLogCtrl().getEvents();
		// A reload is requested on every poll until the list holds both server entries.
		await(() -> {
			bw.reloadCommLogData();
			return bw.getListSize() == 2;
		});
		// the reloads asked for above have finished: none can refill the list after the local deletes below
		await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(th -> "ReloadCallLogDataThread".equals(th.getName())));
		// newest first; bare numbers get the account's domain; the answered call's duration
		CallLogDataObject missed = bw.getCommLogItem(0);
		assertEquals("2002@bw.example", missed.getNumber());
		assertEquals("Carol", missed.getName());
		// The missed entry's status is 2, the same value that is later passed to deleteLog.
		assertEquals(2, missed.getCallStatus());
		// Index 1 is the placed call: 1700000065000 − 1700000000000 = 65000 ms from answer to
		// release, reported as 65.
		assertEquals(65, bw.getCommLogItem(1).getDuration());
		// Only the missed entry counts, so the count is polled until it reaches 1.
		await(() -> bw.getMissedCallCount() == 1);

		// The MISSED filter shrinks the list to the one missed entry; the filter goes back to ALL
		// before the count and delete checks.
		bw.setCallLogFilterType(LocalCallLogController.ECallLogFilterType.MISSED);
		assertEquals(1, bw.getListSize());
		assertEquals("Carol", bw.getCommLogItem(0).getName());
		bw.setCallLogFilterType(LocalCallLogController.ECallLogFilterType.ALL);
		// Marking everything read drops the missed count to 0 at once, with no polling.
		bw.markAllRead();
		assertEquals(0, bw.getMissedCallCount());

		// The local list shrinks at once, while the server's copy is polled until it is gone.
		bw.deleteLog(missed.getId(), missed.getNumber(), 2);
		assertEquals(1, bw.getListSize());
		await(() -> mServer.getEntries().size() == 1);
		// Delete-all is repeated on each poll until the server holds no entries; the local list
		// must then be empty too.
		await(() -> {
			bw.deleteAllLog();
			return mServer.getEntries().isEmpty();
		});
		assertEquals(0, bw.getListSize());

		try {
			// Calls the connection manager directly with a wrong password; the call must throw
			// BroadWorksException, which the empty catch accepts.
			BroadWorksConnectionManager.loadBasicCallLogs("alice", "bw.example", "wrong", mServer.getUrl());
			fail("a wrong password must be refused");
		} catch (BroadWorksException expected) {
		}
	}
}
