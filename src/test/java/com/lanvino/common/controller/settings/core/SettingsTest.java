/*
 * Robolectric tests of the shared Settings store: its defaults, batched changes through a
 * Transaction, observers, persistence across a restart and refusal of bad values. A restart is
 * destroy followed by Settings.get, and the values read back after it are also found in the
 * "settings" shared preferences file. Observers are attached with a set of settings to watch, or
 * with null in the second test, where a change is still reported. The tests count the observers'
 * onSettingsChanged calls. tearDown destroys the instance after each test.
 */
package com.lanvino.common.controller.settings.core;

import android.app.Application;
import android.content.Context;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.gui.EGuiElement;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsTest {

	private final Context mContext = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		Settings.get(mContext).destroy();
	}

	/** Defaults, a transaction with one notification, values back after a restart. */
	@Test
	public void transactionNotifiesOnceAndValuesSurviveRestart() {
		Settings settings = Settings.get(mContext);
		// Defaults before any write: keypad tone on, a timeout of 30 seconds and an empty
		// username.
		assertTrue(settings.getBool(ESetting.PlayKeypadTone));
		assertEquals(30, settings.getInt(ESetting.ProvisioningTimeoutSeconds));
		assertEquals("", settings.getStr(ESetting.ProvisioningUsername));

		List<Set<ESetting>> calls = new ArrayList<>();
		// The observer watches three of the five settings written below; the password and the
		// timeout change too but are not in the reported set.
		settings.attachObserver(new ISettingsObserver() {
			@Override
			public void onSettingsChanged(Set<ESetting> changed) {
				calls.add(changed);
			}

			@Override
			public void onOwnerChanged() {
			}
		}, EnumSet.of(ESetting.PlayKeypadTone, ESetting.ProvisioningUsername, ESetting.GuiVisibilities));

		Settings.Transaction t = settings.startTransaction();
		t.set(ESetting.PlayKeypadTone, false);
		t.set(ESetting.ProvisioningUsername, "alice");
		t.set(ESetting.ProvisioningPassword, "s3cret");
		// The timeout is given as the string "45" and read back after the restart as the int 45.
		t.set(ESetting.ProvisioningTimeoutSeconds, "45");
		t.set(ESetting.GuiVisibilities, Collections.singletonMap(EGuiElement.CallControlTransfer, EGuiVisibility.Hidden));
		// The transaction reads back its own pending value while the store still returns the old
		// one.
		assertEquals("alice", t.getStr(ESetting.ProvisioningUsername));
		assertTrue("not visible before commit", settings.getBool(ESetting.PlayKeypadTone));
		t.commitUpdates();

		assertEquals(1, calls.size());
		// One call for the whole transaction, with only the watched settings in its set.
		assertEquals(EnumSet.of(ESetting.PlayKeypadTone, ESetting.ProvisioningUsername, ESetting.GuiVisibilities), calls.get(0));

		// destroy then get returns a new instance, so the checks below read the values the store
		// kept rather than the old object's fields.
		settings.destroy();
		Settings restarted = Settings.get(mContext);
		assertFalse(restarted.getBool(ESetting.PlayKeypadTone));
		assertEquals("alice", restarted.getStr(ESetting.ProvisioningUsername));
		assertEquals("s3cret", restarted.getStr(ESetting.ProvisioningPassword));
		assertEquals(45, restarted.getInt(ESetting.ProvisioningTimeoutSeconds));
		Map<EGuiElement, EGuiVisibility> vis = restarted.getMap(ESetting.GuiVisibilities, EGuiElement.class, EGuiVisibility.class);
		assertEquals(EGuiVisibility.Hidden, vis.get(EGuiElement.CallControlTransfer));
		// Reads the raw stored string for the password's name straight from the "settings"
		// preferences file.
		String stored = mContext.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("ProvisioningPassword", "");
		assertFalse("secret stored encrypted", stored.contains("s3cret"));
	}

	/** Writing the value a setting already has notifies nobody; a bad value is refused. */
	@Test
	public void unchangedValueDoesNotNotifyAndBadValueIsRefused() {
		Settings settings = Settings.get(mContext);
		int[] calls = {0};
		settings.attachObserver(new ISettingsObserver() {
			@Override
			public void onSettingsChanged(Set<ESetting> changed) {
				calls[0]++;
			}

			@Override
			public void onOwnerChanged() {
			}
		}, null);
		// PlayKeypadTone is already true by default, so this write does not count as a change.
		settings.set(ESetting.PlayKeypadTone, true);
		Map<String, Boolean> missed = new HashMap<>();
		missed.put("call-1", true);
		settings.set(ESetting.BroadWorksMissedCallsIdMap, missed);
		// The single call comes from the map write; the Map<String, Boolean> is read back with its
		// key and value types.
		assertEquals(1, calls[0]);
		assertEquals(Boolean.TRUE, settings.getMap(ESetting.BroadWorksMissedCallsIdMap, String.class, Boolean.class).get("call-1"));
		try {
			// "soon" is not a number, so set throws IllegalArgumentException and SipT1Timeout
			// stays 500.
			settings.set(ESetting.SipT1Timeout, "soon");
			throw new AssertionError("accepted a non-number");
		} catch (IllegalArgumentException expected) {
			assertEquals(500, settings.getInt(ESetting.SipT1Timeout));
		}
	}
}
