/*
 * Launches MainActivity after the app start and follows a contacts permission round trip.
 * PermissionHandler.notify leads to a runtime permission request on the focused activity with the
 * given request code. Feeding the grant back through onRequestPermissionsResult hides the contacts
 * tab's missing-permission view. The main looper is idled after each step because the request and
 * the screen update are posted there.
 */
package com.lanvino.common.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.lanvino.common.AppTests;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * From the app's start: a permission asked for through PermissionHandler reaches the focused activity's
 * request; the grant goes back to the screen that waits for it (the contacts tab leaves its missing-permission state).
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionHandlerTest {

	@Test
	public void requestReachesTheActivityAndTheGrantTheScreen() throws Exception {
		AppTests.start();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View missing = activity.findViewById(R.id.missing_permission_error_state_text_view);
		// Precondition: before any grant the error state is visible, which gives the assertFalse
		// at the end its meaning.
		assertTrue(missing.isShown());

		PermissionHandler.notify(Manifest.permission.READ_CONTACTS, 103, "contacts");
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(103, request.requestCode);
		assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);

		// Both the shadow grant and the result callback are supplied, so code that re-checks the
		// permission and code that reads the result array see the same grant.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		// 103 matches the request code asserted above, so the result is routed to the waiting
		// screen.
		activity.onRequestPermissionsResult(103, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(missing.isShown());
	}
}
