package com.lanvino.common.controller.im.refactoring.db.entities;

/** One row of im_status: the text typed but not sent in a conversation. */
public class ImStatusData {
    private final long mConversationId;
    private final String mUnsentText;

    public ImStatusData(long conversationId, String unsentText) {
        mConversationId = conversationId;
        mUnsentText = unsentText;
    }

    public long getConversationId() { return mConversationId; }
    public String getUnsentText() { return mUnsentText; }
}
