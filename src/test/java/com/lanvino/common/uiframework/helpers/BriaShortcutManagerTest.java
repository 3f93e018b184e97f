/*
 * After the app start, with call log v2 and the shortcut feature enabled, it writes four outgoing
 * calls into the call log. It then waits until the system's dynamic shortcuts hold a
 * compose-message entry plus the three newest calls. Shortcuts are read from the platform
 * ShortcutManager, and the result is matched by short label.
 */
package com.lanvino.common.uiframework.helpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;

import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.calllog.db.CallLogEntity;
import com.lanvino.common.controller.calllog.db.CallType;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.R;
import com.lanvino.common.modules.BriaGraph;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** From the app's start: the launcher gets the message shortcut and the three most recent calls. */
@RunWith(RobolectricTestRunner.class)
public class BriaShortcutManagerTest {

	@Test
	public void recentCallsBecomeLauncherShortcuts() throws Exception {
		AppTests.start();
		Controllers c = Controllers.get();
		c.settings.set(ESetting.CallLogV2, true);
		c.settings.set(ESetting.FeatureShortcutManager, true);
		// Called only for its effect; the returned object is unused and the shortcuts are read
		// from the system service below.
		BriaGraph.INSTANCE.getShortcutManager();
		ShortcutManager sm = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class);

		// Pairs of number and remote name; 1002 has an empty name to check that its label falls
		// back to the number.
		String[][] calls = {{"1001", "Ann"}, {"1002", ""}, {"1003", "Cid"}, {"1004", "Dee"}};
		for (int i = 0; i < calls.length; i++) {
			CallLogEntity e = new CallLogEntity();
			e.setNumber(calls[i][0]);
			e.setRemoteName(calls[i][1]);
			e.setCallType(CallType.OUTGOING);
			// Dates 1000, 2000, 3000 and 4000 ms make 1004 (Dee) the newest call and 1001 (Ann)
			// the oldest, the one left out of the three.
			e.setDate(1000L * (i + 1));
			c.callLog.getApi().put(e).blockingGet();
		}

		List<ShortcutInfo> shortcuts = null;
		// Up to 400 rounds of 25 ms, about 10 s. A round stops early only once four shortcuts
		// exist and one is labelled Dee, so a set built before the last call was stored is not
		// accepted.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			shortcuts = sm.getDynamicShortcuts();
			if (shortcuts.size() == 4 && shortcuts.stream().anyMatch(s -> "Dee".contentEquals(s.getShortLabel()))) break;
			Thread.sleep(25);
		}
		assertEquals(4, shortcuts.size());
		// the message shortcut and the three newest calls; a call without a name is labelled with its number
		Map<String, ShortcutInfo> byLabel = new HashMap<>();
		for (ShortcutInfo s : shortcuts) byLabel.put(s.getShortLabel().toString(), s);
		assertEquals("composeIM", byLabel.get(RuntimeEnvironment.getApplication().getString(R.string.tComposeNewIM)).getId());
		// Compared as sets, so shortcut order does not matter; the filter removes the
		// compose-message entry and leaves only call labels.
		assertEquals(new HashSet<>(Arrays.asList("Dee", "Cid", "1002")), new HashSet<>(Arrays.asList(
				byLabel.keySet().stream().filter(l -> byLabel.get(l) != null && !"composeIM".equals(byLabel.get(l).getId())).toArray(String[]::new))));
		// A call shortcut's intent data is "sip:" plus the call's number.
		assertEquals("sip:1004", byLabel.get("Dee").getIntent().getData().toString());
		assertEquals("FAST_SHORTCUT_ACTION_CALL", byLabel.get("Dee").getIntent().getAction());
	}
}
