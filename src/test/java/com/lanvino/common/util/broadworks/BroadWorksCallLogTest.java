package com.lanvino.common.util.broadworks;

import com.broadsoft.xsi.XsiServer;
import com.lanvino.common.controller.commlog.CallLogDataObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** Job 5: the XSI call logs fetched from the stand-in server and turned into call-log items; deletes; refused login. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BroadWorksCallLogTest {

	private XsiServer mServer;

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void enhancedLogsFetchedConvertedAndDeleted() throws Exception {
		mServer = new XsiServer("alice@bw.example", "pw", Arrays.asList(
				new XsiServer.Entry("placed", "callLogId", "1a", "connectedNumber", "2001", "connectedName", "Bob",
						"time", "2024-01-02T10:00:00.000+0000", "answerTime", "1700000000000", "releaseTime", "1700000065000"),
				new XsiServer.Entry("missed", "callLogId", "1b", "callingPresentationNumber", "2002",
						"callingPresentationName", "Carol", "time", "2024-01-03T10:00:00.000+0000")));
		String url = mServer.getUrl();

		ArrayList<CallLogDataObject> items = BroadWorksObjectConversion.toDataObjects(
				BroadWorksConnectionManager.loadEnhancedCallLogs("alice", "bw.example", "pw", url));
		Collections.sort(items);
		assertEquals(2, items.size());
		assertEquals("2002", items.get(0).getNumber());
		assertEquals(2, items.get(0).getCallStatus());
		assertEquals("Carol", items.get(0).getName());
		assertEquals("Bob", items.get(1).getName());
		assertEquals(1, items.get(1).getCallStatus());
		assertEquals(65, items.get(1).getDuration());

		BroadWorksConnectionManager.deleteEnhancedCallLog(2, items.get(0).getExternalEntryId(), "alice", "bw.example", "pw", url);
		assertEquals(1, mServer.getEntries().size());
		BroadWorksConnectionManager.deleteEnhancedCallLogs(-1, "alice", "bw.example", "pw", url);
		assertEquals(0, mServer.getEntries().size());

		try {
			BroadWorksConnectionManager.loadBasicCallLogs("alice", "bw.example", "wrong", url);
			fail("a wrong password must be refused");
		} catch (BroadWorksException expected) {
		}
	}
}
