package com.lanvino.common.controller.calllog;

import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.calllog.db.CallLogEntity;
import com.lanvino.common.controller.calllog.db.CallType;
import com.lanvino.common.controller.commlog.CallLogDataObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.lanvino.common.AppTests.awaitWithoutIdling;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * From the app's start: the call log controller's store keeps entries newest first across a
 * restart of the database; the controller deletes one and several (by status); the store deletes all.
 */
@RunWith(RobolectricTestRunner.class)
public class CallLogStoreTest {

	private static CallLogEntity entry(String number, CallType type, long date) {
		CallLogEntity e = new CallLogEntity();
		e.setNumber(number);
		e.setCallType(type);
		e.setDate(date);
		return e;
	}

	private static List<String> numbers(CallLogApi api, int size) {
		List<String> numbers = new ArrayList<>();
		for (CallLogEntity e : api.getAll().filter(l -> l.size() == size).timeout(10, TimeUnit.SECONDS).blockingFirst()) {
			numbers.add(e.getNumber());
		}
		return numbers;
	}

	@Test
	public void storedNewestFirstKeptAcrossRestartAndDeleted() throws Exception {
		AppTests.start();
		Controllers c = Controllers.get();
		CallLogApi api = c.callLog.getApi();
		api.put(entry("1001", CallType.OUTGOING, 1000L)).blockingGet();
		long missed = api.put(entry("1002", CallType.MISSED, 3000L)).blockingGet();
		api.put(entry("1003", CallType.INCOMING, 2000L)).blockingGet();
		api.put(entry("1004", CallType.MISSED, 4000L)).blockingGet();

		// the controller's list follows the store: delete the oldest, then the missed ones (status 2)
		awaitWithoutIdling(() -> c.callLog.getAllCallLogs().size() == 4);
		List<CallLogDataObject> all = c.callLog.getAllCallLogs();
		assertEquals("1001", all.get(3).getNumber());
		c.callLog.deleteLog(all.get(3).getId(), null, 0);
		assertEquals(Arrays.asList("1004", "1002", "1003"), numbers(api, 3));
		awaitWithoutIdling(() -> c.callLog.getAllCallLogs().size() == 3);
		assertTrue(api.get(missed).blockingFirst().getNew());
		c.callLog.deleteCallLogByStatus(2);
		assertEquals(Collections.singletonList("1003"), numbers(api, 1));

		// restart: the database closes; a new store reads the file again; then all is deleted
		api.destroy();
		CallLogApi reopened = new CallLogApiImpl(RuntimeEnvironment.getApplication(), Controllers.get().base);
		assertEquals(Collections.singletonList("1003"), numbers(reopened, 1));
		assertEquals(CallType.INCOMING, reopened.getAll().blockingFirst().get(0).getCallType());
		reopened.deleteAll().blockingGet();
		assertTrue(numbers(reopened, 0).isEmpty());
	}
}
