package com.lanvino.common.controller.calllog;

import android.content.Context;

import com.lanvino.common.controller.calllog.db.CallLogDao;
import com.lanvino.common.controller.calllog.db.CallLogDatabase;
import com.lanvino.common.controller.calllog.db.CallLogEntity;
import com.lanvino.common.controller.calllog.db.CallType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 1: the local call log store (Room) keeps finished calls, newest first, across a restart; deletes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CallLogStoreTest {

	private final Context mContext = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		CallLogDatabase.Companion.destroy();
	}

	/** Room refuses writes on the main thread; the app writes on the io scheduler. */
	private static <T> T off(Callable<T> work) throws Exception {
		return Executors.newSingleThreadExecutor().submit(work).get();
	}

	private CallLogDao dao() {
		return CallLogDatabase.Companion.get(mContext).callLogDao();
	}

	private static CallLogEntity entry(String number, CallType type, long date) {
		CallLogEntity e = new CallLogEntity();
		e.setNumber(number);
		e.setCallType(type);
		e.setDate(date);
		return e;
	}

	private List<String> numbers() throws Exception {
		List<String> numbers = new ArrayList<>();
		for (CallLogEntity e : off(() -> dao().getAll().blockingFirst())) {
			numbers.add(e.getNumber());
		}
		return numbers;
	}

	@Test
	public void storedNewestFirstKeptAcrossRestartAndDeleted() throws Exception {
		long a = off(() -> dao().put(entry("1001", CallType.OUTGOING, 1000L)));
		long b = off(() -> dao().put(entry("1002", CallType.MISSED, 3000L)));
		off(() -> dao().put(entry("1003", CallType.INCOMING, 2000L)));
		off(() -> dao().put(entry("1004", CallType.MISSED, 4000L)));
		assertEquals(4, (int) off(() -> dao().getCount().blockingGet()));

		// restart: the database is closed and opened again from its file
		CallLogDatabase.Companion.destroy();
		assertEquals(java.util.Arrays.asList("1004", "1002", "1003", "1001"), numbers());
		CallLogEntity missed = off(() -> dao().get(b).blockingFirst());
		assertEquals(CallType.MISSED, missed.getCallType());
		assertTrue(missed.getNew());

		// delete one, then by type, then all
		CallLogEntity one = new CallLogEntity();
		one.setId(a);
		off(() -> { dao().delete(one); return null; });
		assertEquals(java.util.Arrays.asList("1004", "1002", "1003"), numbers());
		off(() -> { dao().delete(CallType.MISSED); return null; });
		assertEquals(java.util.Collections.singletonList("1003"), numbers());
		off(() -> { dao().deleteAll(); return null; });
		assertTrue(numbers().isEmpty());
	}
}
