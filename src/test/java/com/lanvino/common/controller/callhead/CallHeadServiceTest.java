/*
 * Drives the head service with CallHeadsUpdateInfo batches and checks the shadowed window
 * manager's view list. Two heads added in separate updates are stacked and dimmed by hold state.
 * Touches on the top head move it and reach the shared tap callback. A last batch that deletes one
 * head while listing the other as same leaves one view.
 */
package com.lanvino.common.controller.callhead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.lanvino.common.customelements.internal.views.CallHead;
import com.lanvino.common.sdkwrapper.CallData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Floating call heads: shown stacked, dimmed on hold, dragged, tapped, removed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CallHeadServiceTest {

	@Test
	public void headsAreStackedDraggedTappedAndRemoved() {
		CallHeadService service = Robolectric.setupService(CallHeadService.class);
		WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
		ShadowWindowManagerImpl shadowWm = (ShadowWindowManagerImpl) shadowOf(windowManager);
		AtomicInteger taps = new AtomicInteger();
		// The second call is put on hold before its head is made, so its head is built from a held
		// call and is expected below at 0.6 alpha.
		CallData held = new CallData(2, 1, "acc", "bob", "example.org");
		held.setOnHold(true);
		CallHeadData first = new CallHeadData(new CallData(1, 0, "acc", "alice", "example.org"), taps::incrementAndGet);
		CallHeadData second = new CallHeadData(held, taps::incrementAndGet);

		CallHeadsUpdateInfo info = new CallHeadsUpdateInfo();
		info.showHeads = true;
		info.added.add(first);
		service.update(null, info);
		info = new CallHeadsUpdateInfo();
		info.showHeads = true;
		info.added.add(second);
		service.update(null, info);

		List<View> views = shadowWm.getViews();
		assertEquals(2, views.size());
		// The test does not rely on the window manager's view order: each view's id equals its
		// CallHeadData's hashCode, which picks out the first head.
		CallHead top = (CallHead) (views.get(0).getId() == first.hashCode() ? views.get(0) : views.get(1));
		CallHead below = top == views.get(0) ? (CallHead) views.get(1) : (CallHead) views.get(0);
		WindowManager.LayoutParams topParams = (WindowManager.LayoutParams) top.getLayoutParams();
		WindowManager.LayoutParams belowParams = (WindowManager.LayoutParams) below.getLayoutParams();
		// Stacking rule: the lower head starts where the upper one ends, so an upper head at y 0
		// with height h puts the lower one at y h.
		assertEquals(topParams.y + topParams.height, belowParams.y);
		assertEquals(1.0f, topParams.alpha, 0f);
		assertEquals(0.6f, belowParams.alpha, 0f);

		// Drag by (30, 40), then a quick press and release is a tap.
		long now = SystemClock.uptimeMillis();
		int x = topParams.x;
		top.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		top.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 40, 50, 0));
		top.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 40, 50, 0));
		// The move goes from (10,10) to (40,50), which is 30 right and 40 down, so the window x
		// must grow by exactly 30.
		assertEquals(x + 30, topParams.x);
		assertEquals(1, taps.get());

		info = new CallHeadsUpdateInfo();
		info.showHeads = true;
		info.deleted.add(first);
		// Listing the held head as same keeps its view, while the first head's view is removed.
		info.same.add(second);
		service.update(null, info);
		views = shadowWm.getViews();
		assertEquals(1, views.size());
		assertTrue(views.get(0) instanceof CallHead);
		assertEquals(second.hashCode(), views.get(0).getId());
	}
}
