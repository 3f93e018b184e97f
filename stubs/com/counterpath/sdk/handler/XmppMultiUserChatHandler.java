/** Stand-in for the CounterPath SDK (com.counterpath.sdk, not served by any registry): group chat callbacks. */
package com.counterpath.sdk.handler;

import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.XmppMultiUserChat;
import com.counterpath.sdk.pb.Xmppmultiuserchat;

public interface XmppMultiUserChatHandler {
    void onServiceAvailability(XmppMultiUserChat chat, Xmppmultiuserchat.XmppMultiUserChatEvents.ServiceAvailabilityEvent event);
    void onRoomBookmarksReceived(XmppMultiUserChat chat, Xmppmultiuserchat.XmppMultiUserChatEvents.RoomBookmarksReceivedEvent event);
    void onRoomListRetrieved(XmppAccount account, Xmppmultiuserchat.XmppMultiUserChatEvents.RoomListRetrievedEvent event);
    void onMultiUserChatConfigurationRequested(XmppMultiUserChat chat, Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatConfigurationRequestedEvent event);
    void onMultiUserChatRoomStateChanged(XmppMultiUserChat chat, Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatRoomStateChangedEvent event);
    void onMultiUserChatReady(XmppMultiUserChat chat, Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatReadyEvent event);
    void onSendMessageSuccess(XmppMultiUserChat chat, Xmppmultiuserchat.XmppMultiUserChatEvents.SendMessageSuccessEvent event);
    void onSendMessageFailure(XmppMultiUserChat chat, Xmppmultiuserchat.XmppMultiUserChatEvents.SendMessageFailureEvent event);
    void onMultiUserChatNewMessage(XmppMultiUserChat chat, Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatNewMessageEvent event);
    void onMultiUserChatError(XmppMultiUserChat chat, Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatErrorEvent event);
    void onMultiUserChatInvitationDeclined(XmppMultiUserChat chat, Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatInvitationDeclinedEvent event);
    void onMultiUserChatInvitationReceived(XmppMultiUserChat chat, Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatInvitationReceivedEvent event);
    void onParticipantUpdated(XmppMultiUserChat chat, Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantUpdatedEvent event);
    void onParticipantAdded(XmppMultiUserChat chat, Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantAddedEvent event);
    void onMultiUserChatListRequested(XmppMultiUserChat chat, Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatListRequestedEvent event);
    void onMultiUserChatSubjectChanged(XmppMultiUserChat chat, Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatSubjectChangedEvent event);
    void onLocalUserLeft(XmppMultiUserChat chat, Xmppmultiuserchat.XmppMultiUserChatEvents.LocalUserLeftEvent event);
    void onParticipantRemoved(XmppMultiUserChat chat, Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantRemovedEvent event);
    void onParticipantSelfUpdated(XmppMultiUserChat chat, Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantSelfUpdatedEvent event);
    void onParticipantChatStateReceived(XmppMultiUserChat chat, Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantChatStateEvent event);
}
