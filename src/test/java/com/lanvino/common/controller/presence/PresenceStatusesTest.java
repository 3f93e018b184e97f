package com.lanvino.common.controller.presence;

import static org.junit.Assert.assertEquals;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.util.SyncObservableDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/** Job 7: the presence choices follow the feature settings and the active IM accounts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PresenceStatusesTest {

	private final Set<ESetting> mOn = EnumSet.noneOf(ESetting.class);
	private final List<Account> mActiveIm = new ArrayList<>();
	private final SyncObservableDelegate<IAccountsCtrlObserver> mAccountEvents = new SyncObservableDelegate<>();

	@SuppressWarnings("unchecked")
	private PresenceStatuses create() {
		ISettingsReader<ESetting> settings = (ISettingsReader<ESetting>) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[]{ISettingsReader.class}, (p, m, a) -> m.getName().equals("getBool") ? mOn.contains(a[0]) : null);
		IAccountsCtrlActions accounts = (IAccountsCtrlActions) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[]{IAccountsCtrlActions.class}, (p, m, a) -> m.getName().equals("getActiveImAccounts") ? mActiveIm : null);
		return new PresenceStatuses(settings, accounts, mAccountEvents);
	}

	@Test
	public void choicesShrinkWithoutImAccountAndGrowWhenOneBecomesActive() {
		PresenceStatuses statuses = create();
		assertEquals(Arrays.asList(EPresenceStatus.Offline, EPresenceStatus.DoNotDisturb), statuses.getList());
		int[] updates = {0};
		statuses.getObservable().attachObserver(() -> updates[0]++);

		mActiveIm.add(null);
		mAccountEvents.notifyObserver(o -> o.onAccountStatusChanged(null, false));
		assertEquals(1, updates[0]);
		assertEquals(Arrays.asList(EPresenceStatus.Available, EPresenceStatus.Away, EPresenceStatus.Busy,
				EPresenceStatus.DoNotDisturb, EPresenceStatus.OnThePhone, EPresenceStatus.AppearOffline), statuses.getList());

		statuses.shutdown();
		mAccountEvents.notifyObserver(o -> o.onAccountsChanged(null));
		assertEquals(1, updates[0]);
	}

	@Test
	public void genbandWinsOverPassivePresenceAndAccountState() {
		mOn.add(ESetting.FeatureGenband);
		mOn.add(ESetting.FeaturePassivePresence);
		assertEquals(Arrays.asList(EPresenceStatus.Connected, EPresenceStatus.Away, EPresenceStatus.OutToLunch,
				EPresenceStatus.Busy, EPresenceStatus.OnVacation, EPresenceStatus.DoNotDisturb, EPresenceStatus.AppearOffline),
				create().getList());
	}
}
