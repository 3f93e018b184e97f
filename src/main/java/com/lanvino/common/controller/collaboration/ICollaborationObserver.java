package com.lanvino.common.controller.collaboration;

import com.counterpath.sdk.pb.VccsConference;
import com.lanvino.common.controller.IRealCtrlObserver;

import java.util.List;

/** Callbacks of the collaboration (VCCS conference) controller. */
public interface ICollaborationObserver extends IRealCtrlObserver {

	/** The VCCS account connected (true) or lost its connection (false). */
	void onVccsConnectionChanged(boolean connected);

	/** The monitored conference changed (joined, details updated, left). */
	void onConferenceChanged();

	/** The participants of the monitored conference, as last reported. */
	void onParticipantListUpdated(List<VccsConference.ParticipantStatus> participants);

	/** The own participant was removed from the conference (kicked or its account dropped). */
	void onSelfKicked();
}
