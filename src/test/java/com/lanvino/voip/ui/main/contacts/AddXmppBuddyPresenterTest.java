/*
 * Subscribes a recording screen to a new AddXmppBuddyPresenter and calls save three times: with an
 * empty address, with one holding a space, and with one holding two @ signs. After idling the main
 * looper it expects exactly three events in call order. The first is a SHOW_MESSAGE carrying the
 * empty-address text, and the other two carry the invalid-name text.
 */
package com.lanvino.voip.ui.main.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.annotation.NonNull;

import com.lanvino.common.AppTests;
import com.lanvino.common.uiframework.presenters.IPresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.voip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The add-buddy screen's save refuses an empty address and an invalid one with their messages.
 */
@RunWith(RobolectricTestRunner.class)
public class AddXmppBuddyPresenterTest {

	/** Takes the presenter's events the way AddXmppBuddyScreen does. */
	public static class Events extends AbstractScreen<AddXmppBuddyPresenter> {
		/**
		 * Events in order of arrival; the test reads them by index.
		 */
		final List<IPresenterEvent> mEvents = new ArrayList<>();

		@NonNull
		@Override
		protected Class<? extends AddXmppBuddyPresenter> getPresenterClass() {
			// Tells the screen base class which presenter type it pairs with.
			return AddXmppBuddyPresenter.class;
		}

		@Override
		public String getTitle() {
			return "";
		}

		@Override
		public void onPresenterEvent(@NonNull IPresenterEvent event) {
			// Only records the event, showing nothing, so each event the presenter emits can be
			// asserted.
			mEvents.add(event);
		}
	}

	@Test
	public void emptyAndInvalidAddressesAreRefusedWithTheirMessages() {
		AppTests.start();
		AddXmppBuddyPresenter presenter = new AddXmppBuddyPresenter();
		Events screen = new Events();
		presenter.subscribe(screen);

		presenter.saveButtonClicked("", "Bob");
		presenter.saveButtonClicked("bob smith@example.com", "Bob");
		presenter.saveButtonClicked("bob@x@example.com", "Bob");
		// Lets work posted to the main thread run before the events are counted.
		shadowOf(Looper.getMainLooper()).idle();

		String empty = RuntimeEnvironment.getApplication().getString(R.string.tAddXMPPBuddyFailureEmpty);
		String invalid = RuntimeEnvironment.getApplication().getString(R.string.tEnteredUserNameIsNotCorrect1);
		assertEquals(3, screen.mEvents.size());
		assertEquals(AddXmppBuddyPresenter.Events.SHOW_MESSAGE, screen.mEvents.get(0).getType());
		assertEquals(empty, screen.mEvents.get(0).getData());
		assertEquals(invalid, screen.mEvents.get(1).getData());
		assertEquals(invalid, screen.mEvents.get(2).getData());
	}
}
