/*
 * Checks composing state in both directions between the app's registered account and a second XMPP
 * account, bob, created on the same SDK phone. Outgoing: edits in the compose field must reach
 * bob's chat handler as composing true, then false. Incoming: bob's composing state shows the
 * typing image. A TestScheduler stands in for the computation scheduler, so the 15 s timeout
 * passes only when advanced by hand, while bob's message hides the image at once. Finally the send
 * button delivers Alice's text to bob and empties the input.
 */
package com.lanvino.voip.ui.main.im;

import static com.lanvino.voip.ui.main.im.ImTests.await;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.XmppApiChat;
import com.counterpath.sdk.handler.XmppChatHandler;
import com.counterpath.sdk.pb.Xmpp;
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents;
import com.lanvino.common.controller.im.refactoring.IImData;
import com.lanvino.common.controller.im.refactoring.adapter.RxInstantMessageListAdapter;
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/**
 * With a registered account: typing in a conversation tells the partner, whose
 * stand-in account hears Alice composing and then stop; the partner's composing shows the typing image, which
 * goes away once no new composing state comes for 15 s, or with the partner's message.
 */
@RunWith(RobolectricTestRunner.class)
public class ComposingTest {

    @Test
    public void composingGoesBothWaysAndTimesOut() throws Exception {
        // The most recently modified conversation's id is the one opened below.
        IImData imData = ImTests.startWithBobsConversation();
        long id = imData.getAllImConversationsByModTime().get(0).getId();
        ImTests.registerAlice();
        // blockingFirst waits for the SDK manager, so bob's account lives on the same phone as the
        // app's account and can chat with it locally.
        XmppAccount bob = XmppAccount.create(SipStackManagerInstanceObservable.getObservable().blockingFirst().getSipPhone(),
                new Xmpp.XmppAccountSettings().setUsername("bob").setDomain("example.com"));
        bob.enable();
        // The handler adds to these lists while await polls them, so both are synchronized.
        List<Boolean> heard = Collections.synchronizedList(new ArrayList<>());
        List<String> said = Collections.synchronizedList(new ArrayList<>());
        XmppApiChat.get(bob).addHandler(new XmppChatHandler() {
            @Override public void onMessageDelivered(XmppAccount a, XmppChatEvents.MessageDeliveredEvent e) { }
            @Override public void onMessageFailure(XmppAccount a, XmppChatEvents.MessageFailureEvent e) { }
            @Override public void onNewMessage(XmppAccount a, XmppChatEvents.NewMessageEvent e) {
                said.add(e.getPlain());
            }
            @Override public void onIsComposingMessage(XmppAccount a, XmppChatEvents.IsComposingMessageEvent e) {
                // Only composing events from alice are recorded, so heard reflects the app's own
                // typing.
                if ("alice@example.com".equals(e.getFrom())) {
                    heard.add(e.isComposing());
                }
            }
        });
        MainActivity activity = ImTests.openMessagesTab();
        ImTests.openConversation(activity, id);

        EditText text = activity.findViewById(R.id.compose_message_text);
        text.setText("hel");
        await(() -> heard.contains(true));
        text.setText("");
        // heard is not empty here because the previous await saw true; this waits until the latest
        // state reported is false.
        await(() -> !heard.get(heard.size() - 1));

        View typing = activity.findViewById(R.id.conversation_screen_ivTyping);
        TestScheduler clock = new TestScheduler();
        // From here every computation-scheduler request returns the test clock, so timers on it
        // advance only through advanceTimeBy.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        try {
            XmppApiChat.get(bob).setIsComposingMessage("alice@example.com", true);
            await(() -> typing.getVisibility() == View.VISIBLE);
            // Advancing exactly 15 s reaches the composing timeout with no new state from bob, so
            // the image must go.
            clock.advanceTimeBy(15, TimeUnit.SECONDS);
            await(() -> typing.getVisibility() == View.GONE);
            // Bob's message ends his composing at once (the clock stands still)
            XmppApiChat.get(bob).setIsComposingMessage("alice@example.com", true);
            await(() -> typing.getVisibility() == View.VISIBLE);
            XmppApiChat.get(bob).sendMessage("alice@example.com", "done");
            await(() -> typing.getVisibility() == View.GONE);
            // Bob's message shows in the open conversation (its list loads on the computation clock)
            RecyclerView rows = activity.findViewById(R.id.conversation_screen_recycler_view);
            await(() -> {
                // Each poll moves the clock 100 ms, letting the list's load run; two rows are
                // expected, with bob's "done" at index 1.
                clock.advanceTimeBy(100, TimeUnit.MILLISECONDS);
                return rows.getAdapter().getItemCount() == 2
                        && "done".equals(((RxInstantMessageListAdapter) rows.getAdapter()).getItemAt(1).getMessage());
            });
        } finally {
            // Restored in finally so that a failure here still leaves later code with the default
            // computation scheduler.
            RxJavaPlugins.setComputationSchedulerHandler(null);
        }
        // Alice's answer reaches Bob and the input empties
        text.setText("thanks");
        activity.findViewById(R.id.compose_message_send_message).performClick();
        await(() -> said.contains("thanks"));
        // After a send the input must be empty.
        assertEquals("", text.getText().toString());
    }
}
