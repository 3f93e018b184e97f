package com.lanvino.common.controller.collaboration.utils;

import com.counterpath.sdk.pb.VccsConference;
import com.lanvino.common.controller.collaboration.ICollaborationObserver;

import java.util.List;

/** An ICollaborationObserver that ignores every callback; subclasses override the ones they need. */
public class CollabObserverAdapter implements ICollaborationObserver {

	@Override
	public void onVccsConnectionChanged(boolean connected) {
	}

	@Override
	public void onConferenceChanged() {
	}

	@Override
	public void onParticipantListUpdated(List<VccsConference.ParticipantStatus> participants) {
	}

	@Override
	public void onSelfKicked() {
	}
}
