/*
 * Two separate checks of app utilities. LogConfigurator sets up logging from the build
 * configuration and settings into a log file in the app's files directory. ComponentLifecycle
 * keeps each component's last published state and streams state changes to subscribers. Both are
 * singletons, so tearDown clears all component states and returns the Log destination and enabled
 * flag to logcat and true, keeping one test from affecting the next.
 */
package com.lanvino.common.util;

import android.app.Application;

import com.lanvino.common.modules.framework.ComponentLifecycle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.Disposable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoggingAndComponentLifecycleTest {

    @After
    public void tearDown() {
        ComponentLifecycle.INSTANCE.clearAll();
        Log.setDestination(Log.DEST_LOGCAT);
        Log.setEnabled(true);
    }

    /** The logging set-up of the app: the project's file, both destinations, general info written to the file. */
    @Test
    public void logConfigurationWritesGeneralInfoToTheProjectLogFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LogConfigurator.INSTANCE.applyBuildConfigurationAndSettings(app);
        LogConfigurator.INSTANCE.shutdown();

        // The project log file is lanvino_voip.log inside getFilesDir.
        File file = new File(app.getFilesDir(), "lanvino_voip.log");
        String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        assertTrue(text, text.contains("I/LogUtils: App: Lanvino"));
        assertTrue(text, text.contains("Android"));

        Log.setEnabled(false);
        // Once logging is disabled, a Log.i call must leave the file length unchanged.
        long length = file.length();
        Log.i("T", "not written");
        assertEquals(length, file.length());
    }

    /** Publish, read the last state, and track a component's states as a stream (last one first). */
    @Test
    public void busKeepsLastStateAndStreamsStates() {
        // 0 for a component that has published nothing yet.
        assertEquals(0, ComponentLifecycle.INSTANCE.getLastState(8));
        ComponentLifecycle.INSTANCE.publishComponentState(8, 1);
        ComponentLifecycle.INSTANCE.publishComponentState(1, 3);

        List<Integer> states = new ArrayList<>();
        // The stream starts with component 8's stored state (1, published before subscribing) and
        // then carries only component 8's later states; component 1's 3 never appears.
        Disposable d = ComponentLifecycle.INSTANCE.track(8).subscribe(e -> states.add(e.getState()));
        // The step shows up in the stream as state 2, its second argument.
        ComponentLifecycle.INSTANCE.publishComponentStep(8, 2, 1, 3);
        ComponentLifecycle.INSTANCE.publishComponentState(8, 3);
        d.dispose();
        // After dispose, state 4 is still stored, as getLastState shows, but not streamed.
        ComponentLifecycle.INSTANCE.publishComponentState(8, 4);

        assertEquals(java.util.Arrays.asList(1, 2, 3), states);
        assertEquals(4, ComponentLifecycle.INSTANCE.getLastState(8));
        assertEquals(3, ComponentLifecycle.INSTANCE.getLastState(1));
        assertEquals("destroying", ComponentLifecycle.stateName(4));

        // clear(8) resets only component 8; component 1 keeps its state 3.
        ComponentLifecycle.INSTANCE.clear(8);
        assertEquals(0, ComponentLifecycle.INSTANCE.getLastState(8));
        assertFalse(ComponentLifecycle.INSTANCE.getLastState(1) == 0);
    }
}
