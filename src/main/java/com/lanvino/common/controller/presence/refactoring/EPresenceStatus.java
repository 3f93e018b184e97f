package com.lanvino.common.controller.presence.refactoring;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.lanvino.voip.R;

/**
 * Presence states of the own user and of buddies, with the icon and the label each is shown with.
 * Offline, AppearOffline, Unknown and Blocked count as not online.
 */
public enum EPresenceStatus {
	Connected(R.drawable.ic_presence_connected, R.string.tPresenceConnected),
	Available(R.drawable.ic_presence_available, R.string.tPresenceAvailable),
	Away(R.drawable.ic_presence_away, R.string.tPresenceAway),
	OutToLunch(R.drawable.ic_presence_away, R.string.tPresenceOutToLunch),
	Busy(R.drawable.ic_presence_busy, R.string.tPresenceBusy),
	OnVacation(R.drawable.ic_presence_away, R.string.tPresenceOnVacation),
	DoNotDisturb(R.drawable.ic_presence_disturb, R.string.tPresenceDoNotDisturb),
	OnThePhone(R.drawable.ic_presence_on_phone, R.string.tPresenceOnThePhone),
	AppearOffline(R.drawable.ic_presence_offline, R.string.tPresenceAppearOffline),
	Offline(R.drawable.ic_presence_offline, R.string.tPresenceOffline),
	Unknown(R.drawable.ic_presence_unknown, R.string.tPresenceUnknown),
	Blocked(R.drawable.ic_presence_pending_authorization, R.string.tPresencePendingAuthorization);

	private final int mIconResId;
	private final int mTextResId;

	EPresenceStatus(int iconResId, int textResId) {
		mIconResId = iconResId;
		mTextResId = textResId;
	}

	public int getIconResourceId() {
		return mIconResId;
	}

	public Drawable getIcon(Context context) {
		return ContextCompat.getDrawable(context, mIconResId);
	}

	/** The label shown for this status, used as the note when no custom note is set. */
	public String getText(Context context) {
		return context.getString(mTextResId);
	}

	public boolean isOffline() {
		return this == Offline || this == AppearOffline || this == Unknown || this == Blocked;
	}
}
