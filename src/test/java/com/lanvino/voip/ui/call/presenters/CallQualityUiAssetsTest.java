/*
 * Resolves the UI assets for poor and good call quality against the resources of a plain test
 * application. It checks the poor label's text, that its drawable loads, and that the two
 * qualities differ in colour and in drawable.
 */
package com.lanvino.voip.ui.call.presenters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.lanvino.common.controller.phone.CallQuality;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Each call quality has its own icon, colour and label on the call screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CallQualityUiAssetsTest {

	@Test
	public void everyQualityResolvesToItsOwnAssets() {
		Context context = RuntimeEnvironment.getApplication();
		CallQualityUiAssets poor = CallQualityUiAssets.findAssets(CallQuality.Poor);
		CallQualityUiAssets good = CallQualityUiAssets.findAssets(CallQuality.Good);

		// The label's resource id is turned into text through the context and compared as English
		// text.
		assertEquals("Poor call quality", context.getString(poor.getLabel()));
		assertNotNull(ContextCompat.getDrawable(context, poor.getDrawable()));
		// Colours are compared as resolved colour values, not resource ids, so two ids naming the
		// same colour would fail.
		assertNotEquals(ContextCompat.getColor(context, poor.getColor()), ContextCompat.getColor(context, good.getColor()));
		// Drawables are compared only by resource id.
		assertNotEquals(poor.getDrawable(), good.getDrawable());
	}
}
