package com.lanvino.common.controller.contacts.local;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.contacts.local.data.ContactsDB;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * Device contacts (Android's contacts provider) joined with the app's own contact data: a change
 * stream and a query builder.
 */
public class ContactsApi {

	private final Context mContext;
	private final PublishSubject<Uri> mChanges = PublishSubject.create();
	private final ContentObserver mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
		@Override
		public void onChange(boolean selfChange, Uri uri) {
			mChanges.onNext(uri != null ? uri : ContactsContract.AUTHORITY_URI);
		}
	};

	ContactsApi(@NonNull Context context) {
		mContext = context;
		mContext.getContentResolver().registerContentObserver(ContactsContract.AUTHORITY_URI, true, mObserver);
		mContext.getContentResolver().registerContentObserver(ContactsDB.CHANGE_URI, true, mObserver);
	}

	/** Emits the changed URI whenever device contacts or the app's contact data change. */
	@NonNull
	public Observable<Uri> getObservable() {
		return mChanges;
	}

	/** A new contact query. */
	@NonNull
	public ContactQuery getContact() {
		return new ContactQuery(mContext);
	}

	void destroy() {
		mContext.getContentResolver().unregisterContentObserver(mObserver);
		mChanges.onComplete();
	}
}
