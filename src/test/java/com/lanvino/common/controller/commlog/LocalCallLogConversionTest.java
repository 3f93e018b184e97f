/*
 * Builds an in-memory cursor with the conversion's own column list. Checks that getDataObject maps
 * a row by position, flags a row whose number is #HostedCollab, and returns null past the last
 * row.
 */
package com.lanvino.common.controller.commlog;

import android.database.MatrixCursor;

import com.lanvino.common.controller.commlog.db.LocalCallLogConversion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LocalCallLogConversionTest {

	/**
	 * Only the id, number, time and status vary between rows. The array's 18 values must match the
	 * DesiredColumns count, or addRow throws.
	 */
	private static Object[] row(int id, String number, long time, int status) {
		return new Object[]{id, number, "7", "Ann", "acc1", "Mobile", time, 3, status, 4, 65, "", "", "example.com",
				"alice", "host", "user", "Ann R"};
	}

	@Test
	public void rowsBecomeDataObjectsAndHostedCollabIsFlagged() {
		MatrixCursor cursor = new MatrixCursor(LocalCallLogConversion.DesiredColumns);
		cursor.addRow(row(5, "1001", 2000L, 2));
		cursor.addRow(row(6, "#HostedCollab", 3000L, 1));

		CallLogDataObject missed = LocalCallLogConversion.getDataObject(cursor, 0);
		assertEquals(5, missed.getId());
		assertEquals("1001", missed.getNumber());
		assertEquals(2, missed.getCallStatus());
		assertEquals(2000L, missed.getTime());
		assertEquals("Ann R", missed.getRemoteName());
		assertFalse(missed.isHostedCollab());

		assertTrue(LocalCallLogConversion.getDataObject(cursor, 1).isHostedCollab());
		// Only two rows exist, so position 2 is past the end and yields null.
		assertNull(LocalCallLogConversion.getDataObject(cursor, 2));
	}
}
