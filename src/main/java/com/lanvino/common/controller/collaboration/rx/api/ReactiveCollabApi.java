package com.lanvino.common.controller.collaboration.rx.api;

import com.lanvino.common.controller.collaboration.utils.CollabXmppChatInfo;

import io.reactivex.Single;

/** Reactive view of the VCCS conference requests. */
public interface ReactiveCollabApi {

	/**
	 * The chat room of the conference with this handle on this VCCS account. With
	 * errorOnFlakyNetwork the request fails when the account drops meanwhile.
	 */
	Single<CollabXmppChatInfo> getXmppAccountInfo(int accountId, int conferenceHandle, boolean errorOnFlakyNetwork);
}
