package com.lanvino.common.controller.presence;

import android.content.Context;
import android.text.TextUtils;

import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;

/** The last presence a buddy reported: a status and the note that came with it. */
public class BuddyPresence {
	private EPresenceStatus mStatus = EPresenceStatus.Unknown;
	private String mPresenceNote = "";

	public EPresenceStatus getStatus() {
		return mStatus;
	}

	public void setStatus(EPresenceStatus status) {
		mStatus = status;
	}

	/** True when the buddy is not online (no status counts as offline). */
	public boolean isStatusOffline() {
		return mStatus == null || mStatus.isOffline();
	}

	public void setPresenceNote(String presenceNote) {
		mPresenceNote = presenceNote == null ? "" : presenceNote;
	}

	/** The buddy's note, or the status label when the buddy sent none. */
	public String getPresenceNote(Context context) {
		if (!TextUtils.isEmpty(mPresenceNote) || mStatus == null) {
			return mPresenceNote;
		}
		return mStatus.getText(context);
	}
}
