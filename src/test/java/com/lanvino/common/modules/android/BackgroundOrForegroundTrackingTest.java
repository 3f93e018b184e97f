/*
 * Checks the shared BackgroundOrForegroundObservable. A repeated notification of the same state
 * reaches subscribers only once. A screen-off broadcast handled by
 * BackgroundForegroundScreenOffReceiver moves the state to Background. Calling onReceive directly
 * runs the receiver without sending a broadcast.
 */
package com.lanvino.common.modules.android;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import io.reactivex.observers.TestObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Foreground/background changes reach subscribers once each; screen off means background. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BackgroundOrForegroundTrackingTest {

	@Test
	public void screenOffAfterForegroundEmitsBackgroundOnceAndRepeatsAreSkipped() {
		// INSTANCE is shared, so the state is set to Background before subscribing. The asserted
		// values start with Foreground, so this earlier state is not delivered to the observer.
		BackgroundOrForegroundObservable.INSTANCE.notify(BackgroundOrForegroundState.Background);
		TestObserver<BackgroundOrForegroundState> states = BackgroundOrForegroundObservable.INSTANCE.getObservable().test();

		BackgroundOrForegroundObservable.INSTANCE.notify(BackgroundOrForegroundState.Foreground);
		// The second Foreground repeats the current state and is not emitted.
		BackgroundOrForegroundObservable.INSTANCE.notify(BackgroundOrForegroundState.Foreground);
		Application app = RuntimeEnvironment.getApplication();
		new BackgroundForegroundScreenOffReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
		// The second screen off finds the state already Background and emits nothing.
		new BackgroundForegroundScreenOffReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));

		states.assertValues(BackgroundOrForegroundState.Foreground, BackgroundOrForegroundState.Background);
		assertEquals(BackgroundOrForegroundState.Background, BackgroundOrForegroundObservable.INSTANCE.getCurrentState());
	}
}
