package com.lanvino.common.controller.billing;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/** A billing problem waiting to be shown to the user. */
public class BillingNotification {

	public enum ESeverity {
		Info,
		Warning,
		Error
	}

	public enum ENotificationType {
		GoogleBillingNotSupported(ESeverity.Error),
		GoogleCouldNotRestoreTransactions(ESeverity.Warning);

		private final ESeverity mSeverity;

		ENotificationType(ESeverity severity) {
			mSeverity = severity;
		}

		public ESeverity getSeverity() {
			return mSeverity;
		}
	}

	private final ENotificationType mType;
	private final String mMessage;

	public BillingNotification(@NonNull ENotificationType type, @Nullable String message) {
		mType = type;
		mMessage = message;
	}

	public ENotificationType getNotificationType() {
		return mType;
	}

	/** Extra text beside the type's own message; may be empty. */
	@Nullable
	public String getMessage() {
		return mMessage;
	}
}
