package com.lanvino.common.controller.collaboration.utils;

/** The XMPP chat room that goes with a conference: the room and the account that joins it. */
public class CollabXmppChatInfo {
	private final String mRoomJid;
	private final String mXmppAddress;

	public CollabXmppChatInfo(String roomJid, String xmppAddress) {
		mRoomJid = roomJid;
		mXmppAddress = xmppAddress;
	}

	public String getRoomJid() { return mRoomJid; }
	public String getXmppAddress() { return mXmppAddress; }
}
