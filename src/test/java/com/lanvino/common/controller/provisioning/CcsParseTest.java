/*
 * Parses a sample CCS answer into provisioning data and checks that each section lands in its own
 * field: the login response, core data, codecs, accounts with dialing rules, GUI behaviours and
 * GUI views. The parse helper builds the CCS map over the GUI map, runs a namespace-aware SAX
 * parser with the CCS XML handler, and returns the filled data object. Settings are destroyed
 * after each test, so the next test gets a fresh instance.
 */
package com.lanvino.common.controller.provisioning;

import android.app.Application;
import android.content.Context;

import com.lanvino.common.controller.provisioning_old.ccs.ProvisioningCcsMap;
import com.lanvino.common.controller.provisioning_old.ccs.ProvisioningCcsXmlHandler;
import com.lanvino.common.controller.provisioning_old.ccsui.ProvisioningUiCcsMap;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.gui.EGuiElement;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParserFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The parse step: a CCS answer read by ProvisioningCcsXmlHandler over the CCS and GUI maps, as ProvisioningCtrl parses it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CcsParseTest {

	private final Context mContext = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		// Settings.get returns a shared instance; destroying it keeps one test's state out of the
		// next.
		Settings.get(mContext).destroy();
	}

	/**
	 * The handler fills the data object while the parser walks the XML. Nothing is returned from
	 * the parse itself, so the data object is the result.
	 */
	private ProvisioningData parse(String xml) throws Exception {
		// The CCS map is built over the GUI map, so GUI element names in the answer can be
		// resolved.
		ProvisioningMap map = new ProvisioningCcsMap(new ProvisioningUiCcsMap().getMap());
		ProvisioningData data = new ProvisioningData();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.newSAXParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")),
				new ProvisioningCcsXmlHandler(map, data, Settings.get(mContext)));
		return data;
	}

	@Test
	public void ccsAnswerGivesLoginCoreAccountAndGuiData() throws Exception {
		// The sample contains one entry per section, except core data, which has two, so the
		// counts below can be matched against it.
		ProvisioningData data = parse("<?xml version=\"1.0\" encoding=\"UTF-8\"?><cpc_mobile version=\"1.0\">"
				+ "<login_response><status success=\"true\" error_text=\"\"/><data name=\"refreshTimeValue\" value=\"3600\"/></login_response>"
				+ "<core_data_list><data name=\"ignoreTlsCertVerify\" value=\"1\"/><data name=\"maxAccounts\" value=\"4\"/></core_data_list>"
				+ "<codec_list_audio_wifi><codec name=\"G711u\" enabled=\"true\" prio=\"1\"/></codec_list_audio_wifi>"
				+ "<account_list remove_non_provisioned=\"false\"><account protocol=\"sip\">"
				+ "<data name=\"accountName\" value=\"Work\"/><data name=\"username\" value=\"1001\"/>"
				+ "<data name=\"domain\" value=\"127.0.0.1\"/><data name=\"password\" value=\"secret\"/>"
				+ "<rule_list><rule name=\"intl\" match=\"00\" remove=\"00\" add=\"+\"/></rule_list></account></account_list>"
				+ "<gui_behaviour_list><gui_behaviour name=\"hideAddAccountButton\" value=\"true\"/></gui_behaviour_list>"
				+ "<gui_view name=\"GuiViewPreferences\"><elem name=\"autoLogin\" hide=\"true\"/></gui_view></cpc_mobile>");

		assertTrue(data.getLoginResponse().success);
		// The refresh time is kept as the raw string "3600" and is not converted to a number.
		assertEquals("3600", data.getLoginResponse().refreshTimeValue);
		// Two data entries, ignoreTlsCertVerify and maxAccounts, are stored under core data.
		assertEquals(2, data.getCoreData().data.size());
		// The single codec entry of the Wi-Fi audio list goes into the codec list, separate from
		// the core data.
		assertEquals(1, data.getCoreData().codecs.size());
		ProvisioningData.AccountData acc = data.getAccounts().get(0);
		// The "sip" protocol attribute becomes the SIP account type.
		assertEquals(EAccountType.Sip, acc.getAccountType());
		assertEquals("Work", acc.getAccountName());
		assertEquals("1001", acc.getUsername());
		assertEquals("127.0.0.1", acc.getDomain());
		// The rule under rule_list is kept with its account.
		assertEquals(1, acc.rules.size());
		assertEquals(1, data.getGuiBehaviours().size());
		ProvisioningData.GuiView view = data.getGuiView("GuiViewPreferences");
		// The view is looked up by its name attribute and holds its one elem entry.
		assertEquals(1, view.elements.size());
	}
}
