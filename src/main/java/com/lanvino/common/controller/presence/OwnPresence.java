package com.lanvino.common.controller.presence;

import android.content.Context;
import android.text.TextUtils;

import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;

/** The presence the user publishes: a status and an optional custom note. */
public class OwnPresence {
	private EPresenceStatus mStatus = EPresenceStatus.Unknown;
	private String mPresenceNote = "";

	public OwnPresence() {
	}

	public OwnPresence(EPresenceStatus status, String presenceNote) {
		setStatus(status);
		setPresenceNote(presenceNote);
	}

	public EPresenceStatus getStatus() {
		return mStatus;
	}

	public void setStatus(EPresenceStatus status) {
		mStatus = status;
	}

	/** The custom note as set, "" when none. */
	public String getPresenceNote() {
		return mPresenceNote;
	}

	public void setPresenceNote(String presenceNote) {
		mPresenceNote = presenceNote == null ? "" : presenceNote;
	}

	/** The custom note, or the status label when no note is set. */
	public String getPresenceNote(Context context) {
		if (!TextUtils.isEmpty(mPresenceNote) || mStatus == null) {
			return mPresenceNote;
		}
		return mStatus.getText(context);
	}

	public boolean isStatusOffline() {
		return mStatus == null || mStatus.isOffline();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof OwnPresence)) return false;
		OwnPresence other = (OwnPresence) o;
		return mStatus == other.mStatus && mPresenceNote.equals(other.mPresenceNote);
	}

	@Override
	public int hashCode() {
		return (mStatus == null ? 0 : mStatus.hashCode()) * 31 + mPresenceNote.hashCode();
	}

	@Override
	public String toString() {
		return mStatus + " \"" + mPresenceNote + "\"";
	}
}
