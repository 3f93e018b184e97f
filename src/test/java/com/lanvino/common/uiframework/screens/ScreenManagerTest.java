/*
 * Builds a minimal host activity and two screens, each with its own presenter, and runs them
 * through the ScreenManager of a Robolectric-built activity. The enums map descriptors to classes:
 * Activities names the host activity and Screens gives the screen class the manager creates for
 * LIST and DETAILS. setUp initializes BriaGraph before the activity is built, and tearDown calls
 * the static PresenterManager.destroy after each test, since presenters outlive their screens. The
 * tests cover event delivery across threads, forward and back navigation with a result bundle, and
 * presenter reuse across activity recreation.
 */
package com.lanvino.common.uiframework.screens;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.View;

import com.lanvino.common.R;
import com.lanvino.common.customelements.internal.views.Toolbar;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.activities.IActivityEnum;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uiframework.presenters.PresenterManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScreenManagerTest {

    /**
     * The only descriptor the host activity reports, pointing back at HostActivity.
     */
    public enum Activities implements IActivityEnum {
        HOST;

        @NonNull
        @Override
        public Class<? extends Activity> getActivityClass() {
            return HostActivity.class;
        }
    }

    /**
     * Each constant carries a screen class, so passing a constant to showRoot or goTo tells the
     * manager which AbstractScreen subclass to create.
     */
    public enum Screens implements IScreenEnum {
        LIST(ListScreen.class), DETAILS(DetailsScreen.class);

        private final Class<? extends AbstractScreen> mClass;

        Screens(Class<? extends AbstractScreen> cls) {
            mClass = cls;
        }

        @NonNull
        @Override
        public Class<? extends AbstractScreen> getScreenClass() {
            return mClass;
        }
    }

    /**
     * Supplies only its descriptor; the screen manager and action bar the tests use come from
     * AbstractActivity.
     */
    public static class HostActivity extends AbstractActivity {
        @NonNull
        @Override
        public IActivityEnum getDescriptor() {
            return Activities.HOST;
        }
    }

    public static class ListPresenter extends AbstractPresenter {
        /**
         * getType returns the constant itself, so the type a screen receives is the LOADED
         * constant, which the test compares with assertSame.
         */
        enum Events implements IPresenterEventTypeEnum {
            LOADED;

            @Override
            public IPresenterEventTypeEnum getType() {
                return this;
            }
        }

        /**
         * The event is fired from a new thread, so reaching the screen means crossing threads; the
         * test checks it lands on the main looper.
         */
        void load() {
            new Thread(() -> firePresenterEvent(Events.LOADED, "rows")).start();
        }
    }

    public static class ListScreen extends AbstractScreen<ListPresenter> {
        /**
         * Type and data are appended as a pair, so one delivered event makes the size 2.
         */
        final List<Object> received = new ArrayList<>();
        /**
         * Overwritten on each delivery, so it reflects the thread of the last event.
         */
        boolean deliveredOnMain;
        /**
         * Holds the bundle from the last onNewConfig, used to check the result goUp hands back.
         */
        Bundle newConfig;

        /**
         * The test expects this field to be non-null after showRoot, filled by the framework from
         * the activity's toolbar view.
         */
        @Inject(R.id.screen_toolbar_left)
        Toolbar mToolbar;

        @NonNull
        @Override
        protected Class<? extends ListPresenter> getPresenterClass() {
            return ListPresenter.class;
        }

        @Override
        public String getTitle() {
            return "List";
        }

        @Override
        public void onStart(Bundle savedInstanceState) {
            super.onStart(savedInstanceState);
            // Subscribing here and unsubscribing in onStop limits event delivery to a started
            // screen; a recreated screen subscribes again in its own onStart.
            getPresenter().subscribe(this);
        }

        @Override
        public void onStop(boolean finishing) {
            super.onStop(finishing);
            getPresenter().unsubscribe();
        }

        @Override
        public void onNewConfig(Bundle config) {
            super.onNewConfig(config);
            newConfig = config;
        }

        @Override
        public void onPresenterEvent(@NonNull IPresenterEvent event) {
            deliveredOnMain = Looper.myLooper() == Looper.getMainLooper();
            received.add(event.getType());
            received.add(event.getData());
        }
    }

    public static class DetailsPresenter extends AbstractPresenter {
        /**
         * Set by onDestroy, so the navigation test can see that leaving the details screen also
         * destroyed its presenter.
         */
        boolean destroyed;

        @Override
        protected void onDestroy() {
            super.onDestroy();
            destroyed = true;
        }
    }

    public static class DetailsScreen extends AbstractScreen<DetailsPresenter> {
        @NonNull
        @Override
        protected Class<? extends DetailsPresenter> getPresenterClass() {
            return DetailsPresenter.class;
        }

        @Override
        public String getTitle() {
            return "Details";
        }

        @Override
        public void onPresenterEvent(@NonNull IPresenterEvent event) {
        }
    }

    private ActivityController<HostActivity> mController;

    @Before
    public void setUp() {
        // Initialized before setup() runs the activity through create, start and resume.
        BriaGraph.INSTANCE.initialize(RuntimeEnvironment.getApplication());
        mController = Robolectric.buildActivity(HostActivity.class).setup();
    }

    @After
    public void tearDown() {
        // Runs after every test, including the recreation test, whose presenter outlived its first
        // screen.
        PresenterManager.destroy();
    }

    /** An event fired on a worker thread reaches the subscribed screen on the main thread. */
    @Test
    public void presenterEventFromWorkerThreadArrivesOnMainThread() throws Exception {
        ScreenManager manager = mController.get().getScreenManager();
        manager.showRoot(Screens.LIST, null);
        ListScreen screen = (ListScreen) manager.getTopScreen();
        assertNotNull("the activity's toolbar is injected", screen.mToolbar);
        // showRoot puts the screen's getTitle value on the support action bar.
        assertEquals("List", mController.get().getSupportActionBar().getTitle());

        screen.getPresenter().load();
        // The sleep gives the worker thread time to post; idling the main looper then runs what it
        // posted.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, screen.received.size());
        assertSame(ListPresenter.Events.LOADED, screen.received.get(0));
        assertEquals("rows", screen.received.get(1));
        assertTrue(screen.deliveredOnMain);
    }

    /** goTo covers the list, back finishes the details screen and its presenter and shows the list again. */
    @Test
    public void goToThenBackReturnsToTheSameScreen() {
        ScreenManager manager = mController.get().getScreenManager();
        manager.showRoot(Screens.LIST, null);
        ListScreen list = (ListScreen) manager.getTopScreen();

        Bundle args = new Bundle();
        args.putString("KEY", "v");
        // flow(args) carries the bundle to the new screen; the list is stopped, not destroyed, so
        // going back returns to the same instance.
        list.getCoordinator().flow(args).goTo(Screens.DETAILS);
        DetailsScreen details = (DetailsScreen) manager.getTopScreen();
        assertNotSame(list, details);
        assertEquals(AbstractScreen.EScreenState.STOPPED, list.getState());
        assertEquals(View.VISIBLE, details.getLayout().getVisibility());

        Bundle result = new Bundle();
        // goUp with a result destroys the details screen and its presenter, resumes the list, and
        // passes the same bundle object to its onNewConfig.
        details.getCoordinator().flow().withBundle(result).goUp();

        assertSame(list, manager.getTopScreen());
        assertEquals(AbstractScreen.EScreenState.RESUMED, list.getState());
        assertSame(result, list.newConfig);
        assertTrue(details.getPresenter().destroyed);
        assertEquals(AbstractScreen.EScreenState.DESTROYED, details.getState());
    }

    /** A configuration change recreates the screen but keeps its presenter. */
    @Test
    public void presenterSurvivesRecreation() {
        ScreenManager manager = mController.get().getScreenManager();
        manager.showRoot(Screens.LIST, null);
        ListScreen before = (ListScreen) manager.getTopScreen();

        // manager is the reference taken before recreate; the test expects it to report the newly
        // created screen afterwards.
        mController.recreate();

        ListScreen after = (ListScreen) manager.getTopScreen();
        assertNotSame(before, after);
        // Same presenter object after recreation; isSubscribed shows the new screen's onStart
        // subscribed to it again.
        assertSame(before.getPresenter(), after.getPresenter());
        assertTrue(after.getPresenter().isSubscribed());
    }
}
