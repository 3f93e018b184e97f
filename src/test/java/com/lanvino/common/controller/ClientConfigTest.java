/*
 * Exercises ClientConfig after the app has started. It toggles dev mode at runtime and checks the
 * values its observable emits. It switches strict mode on and off. It reads per-element GUI
 * visibility back after a settings transaction commits a visibility map.
 */
package com.lanvino.common.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanvino.common.AppTests;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.gui.EGuiElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

import io.reactivex.observers.TestObserver;

/** Runtime dev mode and its observable, strict mode on/off, GUI visibility from the settings. */
@RunWith(RobolectricTestRunner.class)
public class ClientConfigTest {

	@Test
	@SuppressWarnings("unchecked")
	public void devModeStrictModeAndGuiVisibilityFollowRuntimeAndSettings() {
		AppTests.start();
		ClientConfig config = ClientConfig.get();
		// Keeps the build's own debug flag, because allowDevMode(false) is expected to fall back
		// to it rather than to false.
		boolean devBuild = config.isDebugMode();

		// Subscribed before the toggles, so the observer must see exactly true then false, with no
		// extra value emitted when subscribing.
		TestObserver<Boolean> dev = config.getDevModeObservable().test();
		config.allowDevMode(true);
		assertTrue(config.isDebugMode());
		config.allowDevMode(false);
		assertEquals(devBuild, config.isDebugMode());
		dev.assertValues(true, false);

		config.enableStrictMode(new Class[]{Activity.class});
		assertTrue(config.isStrictMode());
		config.disableStrictMode();
		assertFalse(config.isStrictMode());

		Map<EGuiElement, EGuiVisibility> map = new LinkedHashMap<>();
		map.put(EGuiElement.AccountAdvanced, EGuiVisibility.Hidden);
		map.put(EGuiElement.AECMode, EGuiVisibility.ReadOnly);
		Settings.Transaction t = Settings.get(RuntimeEnvironment.getApplication()).startTransaction();
		t.set(ESetting.GuiVisibilities, map);
		t.commitUpdates();
		assertEquals(EGuiVisibility.Hidden, config.getGuiVisibility(EGuiElement.AccountAdvanced));
		// An element that is absent from the committed map gives null, not a default visibility.
		assertNull(config.getGuiVisibility(EGuiElement.AccVideoEnabled));
		assertEquals(map, config.getGuiVisibilities());
	}
}
