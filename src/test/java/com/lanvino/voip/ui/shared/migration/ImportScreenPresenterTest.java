/*
 * Starts an import from another installed app and follows it with no reply coming back. The
 * presenter is built the way a screen builds it, and the migrate observable records every state it
 * reports into a list. The test checks the immediate effects, which are the progress state, the
 * saved decision and a service intent aimed at the other app's package, and then advances the main
 * looper's clock until the request has timed out.
 */
package com.lanvino.voip.ui.shared.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.migrate.EImportDecision;
import com.lanvino.common.controller.migrate.IMigrateCtrlActions;
import com.lanvino.common.controller.migrate.MigrateImport;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.presenters.PresenterManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Import from another app, from the app's start: the request goes to that app; with no answer it times out. */
@RunWith(RobolectricTestRunner.class)
public class ImportScreenPresenterTest {

	@Test
	public void importRequestsTheOtherAppAndTimesOutWithoutAnswer() {
		AppTests.start();
		Application app = RuntimeEnvironment.getApplication();
		// The import needs external storage, so both permissions are granted before the request
		// starts.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		List<MigrateImport.EMigrateImportState> states = new ArrayList<>();
		// Records every import state in order so the timeout can be looked for later.
		Observables.get().migrate.attachObserver(states::add);
		// made as a screen makes its presenter
		ImportScreenPresenter presenter = PresenterManager.get(app).createPresenter(ImportScreenPresenter.class);

		presenter.importFrom(IMigrateCtrlActions.EMigrateApp.BriaStretto);
		// The presenter goes to progress at once, without waiting for an answer.
		assertEquals(ImportScreenPresenter.STATE_PROGRESS, presenter.getCurrentState());
		// The decision to import is saved as soon as the import starts.
		assertEquals(EImportDecision.IMPORTED, Controllers.get().settings.getEnum(ESetting.ImportDecision, EImportDecision.class));
		// The request reaches the other app as a started service, not as an activity.
		Intent request = shadowOf(app).getNextStartedService();
		assertEquals(IMigrateCtrlActions.EMigrateApp.BriaStretto.getPackageName(), request.getPackage());

		// Advancing 31 seconds runs every main-looper task due in that span, the request timeout
		// among them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertTrue(states.contains(MigrateImport.EMigrateImportState.RequestTimeout));
		// With no answer the import is never marked completed.
		assertFalse(Controllers.get().settings.getBool(ESetting.ImportCompleted));
	}
}
