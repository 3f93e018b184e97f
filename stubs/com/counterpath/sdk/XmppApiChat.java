/** Stand-in for the CounterPath SDK (com.counterpath.sdk, not served by any registry): the 1:1 chat API of an XMPP account. */
package com.counterpath.sdk;

import com.counterpath.sdk.handler.XmppChatHandler;
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * A message needs a connected account and a JID "user@domain": else it fails. It is confirmed as
 * delivered, and every account of the stand-in with that bare JID receives it; a JID no account has
 * is confirmed all the same, as a server accepts it. Composing states reach the accounts of the JID alike.
 */
public class XmppApiChat {
    private static final Map<XmppAccount, XmppApiChat> sApis = new WeakHashMap<>();
    private static final AtomicInteger sMessageCount = new AtomicInteger(1);

    private final XmppAccount mAccount;
    private final List<XmppChatHandler> mHandlers = new CopyOnWriteArrayList<>();

    private XmppApiChat(XmppAccount account) {
        mAccount = account;
    }

    public static synchronized XmppApiChat get(XmppAccount account) {
        XmppApiChat api = sApis.get(account);
        if (api == null) {
            api = new XmppApiChat(account);
            sApis.put(account, api);
        }
        return api;
    }

    private static synchronized List<XmppApiChat> all() {
        return new ArrayList<>(sApis.values());
    }

    public void addHandler(XmppChatHandler handler) {
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void removeHandler(XmppChatHandler handler) {
        mHandlers.remove(handler);
    }

    private String jid() {
        return mAccount.getSettings().getUsername() + "@" + mAccount.getSettings().getDomain();
    }

    /** Returns the id that the delivery or failure event carries. */
    public int sendMessage(String to, String plain) {
        final int id = sMessageCount.getAndIncrement();
        String bare = bare(to);
        int at = bare.indexOf('@');
        if (mAccount.getStatus() != 1 || at <= 0 || at == bare.length() - 1) {
            final XmppChatEvents.MessageFailureEvent failed = new XmppChatEvents.MessageFailureEvent()
                    .setMessage(id).setReason(mAccount.getStatus() != 1 ? 1 : 2);
            deliver(h -> h.onMessageFailure(mAccount, failed));
            return id;
        }
        final String messageId = jid() + "-" + id;
        final XmppChatEvents.MessageDeliveredEvent delivered = new XmppChatEvents.MessageDeliveredEvent().setMessage(id).setMessageId(messageId);
        deliver(h -> h.onMessageDelivered(mAccount, delivered));
        final XmppChatEvents.NewMessageEvent message = new XmppChatEvents.NewMessageEvent()
                .setFrom(jid()).setTo(bare).setMessageId(messageId).setPlain(plain == null ? "" : plain)
                .setTimestamp(System.currentTimeMillis());
        deliverTo(bare, (h, account) -> h.onNewMessage(account, message));
        return id;
    }

    /** Every account of the stand-in with that bare JID hears that this connected account is, or stopped, composing. */
    public void setIsComposingMessage(String to, boolean composing) {
        if (mAccount.getStatus() != 1) {
            return;
        }
        final XmppChatEvents.IsComposingMessageEvent event = new XmppChatEvents.IsComposingMessageEvent()
                .setFrom(jid()).setTo(bare(to)).setComposing(composing);
        deliverTo(event.getTo(), (h, account) -> h.onIsComposingMessage(account, event));
    }

    /** The event reaches the handlers of every account of the stand-in with that bare JID. */
    private static void deliverTo(String bare, BiConsumer<XmppChatHandler, XmppAccount> event) {
        for (final XmppApiChat api : all()) {
            if (api.jid().equalsIgnoreCase(bare)) {
                api.deliver(h -> event.accept(h, api.mAccount));
            }
        }
    }

    private static String bare(String jid) {
        return jid == null ? "" : (jid.indexOf('/') < 0 ? jid : jid.substring(0, jid.indexOf('/')));
    }

    private void deliver(final Consumer<XmppChatHandler> event) {
        SdkThread.post(() -> {
            for (XmppChatHandler h : mHandlers) {
                event.accept(h);
            }
        });
    }
}
