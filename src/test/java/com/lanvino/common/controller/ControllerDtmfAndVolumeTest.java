/*
 * Checks the controller's DTMF code mapping, its tone gating and one device-specific volume rule,
 * using Robolectric's tone generator, audio manager and build shadows. Three playDTMF calls are
 * made under different settings and ringer modes, and only one is expected to reach the tone
 * generator. Volume changes are then sent before and after the build's brand and model are set.
 */
package com.lanvino.common.controller;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.view.KeyEvent;

import com.lanvino.common.AppTests;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToneGenerator;

/** Key codes map to DTMF tones; a tone plays only with the keypad-tone setting on and a normal ringer; MI 5 copies system volume to voice call. */
@RunWith(RobolectricTestRunner.class)
public class ControllerDtmfAndVolumeTest {

	@Test
	public void dtmfPlaysOnlyWhenAllowedAndMi5CopiesSystemVolume() {
		Controller c = AppTests.start();

		// The star code checked here is passed to playDTMF below, and it has to sound as
		// TONE_DTMF_S.
		assertEquals(0, c.getDtmfCode(KeyEvent.KEYCODE_0));
		assertEquals(9, c.getDtmfCode(KeyEvent.KEYCODE_9));
		assertEquals(10, c.getDtmfCode(KeyEvent.KEYCODE_STAR));
		assertEquals(11, c.getDtmfCode(KeyEvent.KEYCODE_POUND));
		assertEquals(24, c.getDtmfCode(KeyEvent.KEYCODE_A));

		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// In order: tone setting off, then setting on with the ringer silent, then both allowed.
		// Only the last call may sound, so a single played tone shows that each gate holds.
		setKeypadTone(false);
		c.playDTMF(5, 0);
		setKeypadTone(true);
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		c.playDTMF(6, 0);
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		c.playDTMF(c.getDtmfCode(KeyEvent.KEYCODE_STAR), 0);
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
		assertEquals(ToneGenerator.TONE_DTMF_S, ShadowToneGenerator.getPlayedTones().get(0).type());

		audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 1, 0);
		// Before the build's brand and model are set, a system-volume change leaves the voice-call
		// stream at 1.
		c.handleVolumeChange(AudioManager.STREAM_SYSTEM, 3);
		assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		ShadowBuild.setBrand("Xiaomi");
		ShadowBuild.setModel("MI 5");
		// With the model set, a ring-stream change still leaves voice-call at 1. Only the system
		// stream's value 3 is copied over.
		c.handleVolumeChange(AudioManager.STREAM_RING, 2);
		assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		c.handleVolumeChange(AudioManager.STREAM_SYSTEM, 3);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
	}

	/**
	 * Commits the keypad-tone setting through a settings transaction, so the following playDTMF
	 * reads the new value.
	 */
	private static void setKeypadTone(boolean on) {
		Settings.Transaction t = Settings.get(RuntimeEnvironment.getApplication()).startTransaction();
		t.set(ESetting.PlayKeypadTone, on);
		t.commitUpdates();
	}
}
