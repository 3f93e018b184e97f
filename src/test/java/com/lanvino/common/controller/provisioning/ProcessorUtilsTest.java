/*
 * Checks the value rules of the new provisioning core's parse step and the visibility changes
 * applied for a managed user. The first test shows how raw strings become typed values: clamping,
 * inverted booleans, enums read by ordinal, and null for values that cannot be used. The second
 * applies the managed-user visibilities in a settings transaction and reads them back from both
 * settings and the SIP account template.
 */
package com.lanvino.common.controller.provisioning;

import android.app.Application;
import android.content.Context;

import com.lanvino.common.controller.provisioning.core.processors.ProcessorUtils;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.acctemplates.AccountTemplatesProvider;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EBriaXUserType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.EIpVersionType;
import com.lanvino.common.controller.settings.branding.ETsmTransportType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.gui.EGuiElement;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** New provisioning core: value rules of ProcessorUtils.parse and the user-type visibilities. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProcessorUtilsTest {

	private final Context mContext = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		// Settings.get returns a shared instance; destroying it keeps the transaction of one test
		// out of the next.
		Settings.get(mContext).destroy();
	}

	@Test
	public void parseClampsInvertsAndReadsEnumsByOrdinal() {
		// "5000" is above this setting's ceiling, so it is clamped to 3600.
		assertEquals(3600, ProcessorUtils.parse(ESetting.LogoutWhenChargingTimeInterval, "5000").convert(null, Integer.class));
		// This setting is inverted, so "true" is stored as false.
		assertEquals(false, ProcessorUtils.parse(ESetting.CallRecordingEnabled, "true").convert(null, Boolean.class));
		// "0" is read as an ordinal and gives the first constant, IPv4.
		assertEquals(EIpVersionType.IPv4, ProcessorUtils.parse(EAccountSetting.IpVersionTypeWifi, "0").convert(null, EIpVersionType.class));
		// For this setting the ordinal is shifted by one, so "0" gives the second constant.
		assertEquals(ETsmTransportType.values()[1], ProcessorUtils.parse(EAccountSetting.TsmTransportAcc, "0").convert(null, ETsmTransportType.class));
		// An ordinal of 99 is out of range, so parse returns null and there is no value to
		// convert.
		assertNull(ProcessorUtils.parse(EAccountSetting.SipTransport, "99"));
		// A non-numeric value for this setting also gives null.
		assertNull(ProcessorUtils.parse(ESetting.RingbackTone, "loud"));
	}

	@Test
	public void managedUserHidesItsElementsAndImOnTheSipTemplate() {
		Settings settings = Settings.get(mContext);
		AccountTemplatesProvider templates = new AccountTemplatesProvider(mContext);
		Settings.Transaction t = settings.startTransaction();
		ProcessorUtils.applyBriaXUserTypeVisibilities(EBriaXUserType.Managed, t, templates);
		// The changes become readable only after the commit; the reads below depend on it.
		t.commitUpdates();

		Map<EGuiElement, EGuiVisibility> vis = settings.getMap(ESetting.GuiVisibilities, EGuiElement.class, EGuiVisibility.class);
		assertEquals(EGuiVisibility.Hidden, vis.get(EGuiElement.AutoLogin));
		// A managed user hides some elements but leaves the preferences screen enabled.
		assertEquals(EGuiVisibility.Enabled, vis.get(EGuiElement.UserPrefsScreen));
		// A new provider reads the stored templates, so the hidden IM category shows the change
		// was saved and not just held in memory.
		assertEquals(EGuiVisibility.Hidden, new AccountTemplatesProvider(mContext).getProvisionedTemplate(EAccountType.Sip)
				.getVisibility(EGuiElement.ImAndPresenceCateg));
	}
}
