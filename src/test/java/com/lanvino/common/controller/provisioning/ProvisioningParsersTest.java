/*
 * Robolectric tests feed provisioning parsers fixed input and check what ends up in
 * ProvisioningData or in Settings. The DMS test hands a key=value text to ProvisioningDmsParser,
 * with an empty element map, and reads the single account back. The SCA test parses an XML string
 * into a DOM and runs ScaDataProcessor on it inside a settings transaction. It then commits and
 * reads the list setting back. Both tests use the Settings instance got from the application
 * context, so tearDown destroys it after each test.
 */
package com.lanvino.common.controller.provisioning;

import android.app.Application;
import android.content.Context;

import com.lanvino.common.controller.provisioning.core.ProvisioningRequest;
import com.lanvino.common.controller.provisioning.core.processors.ScaDataProcessor;
import com.lanvino.common.controller.provisioning_old.dms.ProvisioningDmsMap;
import com.lanvino.common.controller.provisioning_old.dms.ProvisioningDmsParser;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.gui.EGuiElement;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProvisioningParsersTest {

	/**
	 * Settings.get is called with this same context in the tests and in tearDown.
	 */
	private final Context mContext = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		// Runs after every test, passed or failed, as JUnit's @After does.
		Settings.get(mContext).destroy();
	}

	/** A DMS key=value answer gives success and one account, quotes stripped from values, a value may hold '='. */
	@Test
	public void dmsAnswerGivesOneAccount() {
		ProvisioningData data = new ProvisioningData();
		// The input mixes "\r\n" and "\n" line ends, has a line with two '=' signs and has a key
		// outside the proxies prefix; the asserts below show which of these become account data.
		new ProvisioningDmsParser(new ProvisioningDmsMap(Collections.<String, EGuiElement>emptyMap()), data, Settings.get(mContext))
				.parse("Success=1\r\nproxies:proxy0:account_name=Work\nproxies:proxy0:password=\"se=cret\"\n"
						+ "proxies:proxy0:domain=127.0.0.1\nbad=line=here\nunknown:key=1");

		assertTrue(data.getLoginResponse().success);
		assertEquals(1, data.getAccounts().size());
		ProvisioningData.AccountData acc = data.getAccounts().get(0);
		// Three entries: account_name, password and domain. "bad=line=here" and "unknown:key=1"
		// are not among them, and Success=1 shows up in the login response instead.
		assertEquals(3, acc.data.size());
		assertEquals("Work", acc.getData("proxies:proxy0:account_name").value.toString());
		// The surrounding quotes are removed, while the '=' inside the value stays, so the value
		// is "se=cret".
		assertEquals("se=cret", acc.getData("proxies:proxy0:password").value.toString());
		assertEquals("127.0.0.1", acc.getData("proxies:proxy0:domain").value.toString());
	}

	/** SCA data of a DOM response: the monitored lines go to ScaMonitoredLines. */
	@Test
	public void scaMonitoredLinesAreStored() throws Exception {
		String xml = "<cpc_mobile><shared_call_appearance><data name=\"enabled\" value=\"true\"/>"
				+ "<remote_line_list><monitored_line value=\"sip:2001@127.0.0.1\"/><monitored_line value=\"sip:2002@127.0.0.1\"/>"
				+ "</remote_line_list></shared_call_appearance></cpc_mobile>";
		Settings settings = Settings.get(mContext);
		// The processor writes into this transaction; as SettingsTest shows, nothing reaches
		// settings until commitUpdates runs.
		Settings.Transaction t = settings.startTransaction();
		new ScaDataProcessor().process(new ProvisioningRequest(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))), t));
		t.commitUpdates();

		// The stored list keeps the order of the monitored_line elements.
		assertEquals(Arrays.asList("sip:2001@127.0.0.1", "sip:2002@127.0.0.1"), settings.getList(ESetting.ScaMonitoredLines, String.class));
	}
}
