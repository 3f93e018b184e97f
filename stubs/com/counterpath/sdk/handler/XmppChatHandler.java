/** Stand-in for the CounterPath SDK (com.counterpath.sdk, not served by any registry): 1:1 chat callbacks. */
package com.counterpath.sdk.handler;

import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.pb.Xmppchat;

public interface XmppChatHandler {
    void onMessageDelivered(XmppAccount account, Xmppchat.XmppChatEvents.MessageDeliveredEvent event);
    void onMessageFailure(XmppAccount account, Xmppchat.XmppChatEvents.MessageFailureEvent event);
    void onNewMessage(XmppAccount account, Xmppchat.XmppChatEvents.NewMessageEvent event);
    void onIsComposingMessage(XmppAccount account, Xmppchat.XmppChatEvents.IsComposingMessageEvent event);
}
