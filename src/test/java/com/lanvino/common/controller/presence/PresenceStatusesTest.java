/*
 * Checks that the presence choices offered by the app's data provider change with feature settings
 * and with account events. The test reads the list once with no IM account, then sets two feature
 * flags and creates an XMPP account. It then checks that the list was rebuilt and that the
 * provider's observers were told.
 */
package com.lanvino.common.controller.presence;

import static org.junit.Assert.assertEquals;

import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * From the app's start: the presence choices the app offers (BriaGraph's provider over
 * PresenceStatuses) follow the feature settings and the accounts; account events rebuild them.
 */
@RunWith(RobolectricTestRunner.class)
public class PresenceStatusesTest {

	/**
	 * Copies the provider's items in index order, so the assertions compare both membership and
	 * order.
	 */
	private static List<EPresenceStatus> offered(ISimpleDataProvider<EPresenceStatus> provider) {
		List<EPresenceStatus> list = new ArrayList<>();
		for (int i = 0; i < provider.getItemsCount(); i++) {
			list.add(provider.getItemAt(i));
		}
		return list;
	}

	@Test
	public void choicesFollowAccountsAndFeatures() {
		AppTests.start();
		Controllers c = Controllers.get();
		ISimpleDataProvider<EPresenceStatus> choices = BriaGraph.INSTANCE.getPresenceDataProvider();
		// no active IM account: only offline and do-not-disturb
		assertEquals(Arrays.asList(EPresenceStatus.Offline, EPresenceStatus.DoNotDisturb), offered(choices));
		// A one-element array lets the lambda below increase a counter, because local variables
		// used in a lambda must stay unchanged.
		int[] updates = {0};
		BriaGraph.INSTANCE.getPresenceStatuses().getObservable().attachObserver(() -> updates[0]++);

		// the settings are read again at the next account event: Genband wins over passive presence
		c.settings.set(ESetting.FeatureGenband, true);
		// Both flags are set before the account is created; on their own they do not rebuild the
		// list.
		c.settings.set(ESetting.FeaturePassivePresence, true);
		AccountTemplate generic = Settings.get(RuntimeEnvironment.getApplication()).getGenericTemplate(EAccountType.Xmpp);
		AccountTemplate t = new AccountTemplate(generic.getId(), generic);
		t.set(EAccountSetting.UserName, "bob");
		t.set(EAccountSetting.Domain, "chat.example.com");
		// The account is created disabled, yet its creation is still the event that rebuilds the
		// choices.
		t.set(EAccountSetting.Enabled, false);
		c.accounts.createAccount(t);
		// This is the Genband list: seven entries starting with Connected and ending with
		// AppearOffline, with DoNotDisturb kept and Offline removed.
		assertEquals(Arrays.asList(EPresenceStatus.Connected, EPresenceStatus.Away, EPresenceStatus.OutToLunch,
				EPresenceStatus.Busy, EPresenceStatus.OnVacation, EPresenceStatus.DoNotDisturb, EPresenceStatus.AppearOffline),
				offered(choices));
		// At least one rebuild must have notified the observer attached above.
		assertEquals(true, updates[0] > 0);
	}
}
