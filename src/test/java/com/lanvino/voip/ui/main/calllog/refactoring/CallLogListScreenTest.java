/*
 * Stores three calls for two numbers, opens the call-log tab and waits for two rows, one per
 * number. It clicks the second row's group card and waits for four rows. It then runs the
 * presenter's delete-all and waits for an empty adapter and a visible empty view. Each step waits
 * with AppTests.await on the adapter count.
 */
package com.lanvino.voip.ui.main.calllog.refactoring;

import static com.lanvino.common.AppTests.await;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.calllog.db.CallLogEntity;
import com.lanvino.common.controller.calllog.db.CallType;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** From the app's start: the call-log tab groups calls by number, expands a group, and shows its empty state. */
@RunWith(RobolectricTestRunner.class)
public class CallLogListScreenTest {

	/**
	 * Stores one entry synchronously; the date only decides its position, with larger dates shown
	 * first.
	 */
	private static void put(String number, CallType type, long date) {
		CallLogEntity e = new CallLogEntity();
		e.setNumber(number);
		e.setCallType(type);
		e.setDate(date);
		Controllers.get().callLog.getApi().put(e).blockingGet();
	}

	@Test
	public void callsGroupedExpandedAndEmptyStateShown() throws Exception {
		AppTests.start();
		put("5551234", CallType.MISSED, 1000L);
		put("5551234", CallType.INCOMING, 2000L);
		put("5559999", CallType.OUTGOING, 3000L);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.showTab(MainActivity.ETab.CALL_LOG, null);
		RecyclerView list = activity.findViewById(R.id.calllog_list_screen_recycler_view);
		// newest first: 5559999, then the two calls of 5551234 as one group
		await(() -> list.getAdapter().getItemCount() == 2);

		// Measures and lays the list out at 480 by 800 by hand so the RecyclerView binds view
		// holders; with no layout findViewHolderForAdapterPosition returns null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.calllog_list_item_group_card).performClick();
		// Two more rows than before: one for each of the two calls of the expanded 5551234 group.
		await(() -> list.getAdapter().getItemCount() == 4);

		// the screen's "delete all" menu action
		((CallLogListScreen) activity.getScreenManager().getTopScreen()).getPresenter().onMenuDeleteAll();
		View empty = activity.findViewById(R.id.calllog_list_screen_empty_view);
		// Both conditions are awaited together, since the adapter may empty before the empty view
		// becomes visible.
		await(() -> list.getAdapter().getItemCount() == 0 && empty.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, empty.getVisibility());
	}
}
