/*
 * Adapts StorIOSQLite's RxJava 1 change streams to RxJava 2 Observables through RxJavaInterop. It
 * also carries a scheduler that starts as Schedulers.io() and can be replaced with
 * setDefaultScheduler.
 */
package com.lanvino.common.util.sqlite;

import android.support.annotation.NonNull;

import com.pushtorefresh.storio.sqlite.Changes;
import com.pushtorefresh.storio.sqlite.StorIOSQLite;

import hu.akarnokd.rxjava.interop.RxJavaInterop;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import java.util.Set;

public class CpcStorIOSQLiteRxJava2Api {

	@NonNull
	private Scheduler defaultScheduler = Schedulers.io();

	@NonNull
	private StorIOSQLite mStorIOSQLite;

	/**
	 * Package-private, so instances are created from this package; the wrapped StorIOSQLite backs
	 * every observe method.
	 */
	CpcStorIOSQLiteRxJava2Api(@NonNull StorIOSQLite storIOSQLite) {
		this.mStorIOSQLite = storIOSQLite;
	}

	@NonNull
	public Observable<Changes> observeChangesInTable(@NonNull String table) {
		return RxJavaInterop.toV2Observable(mStorIOSQLite.observeChangesInTable(table));
	}

	@NonNull
	public Observable<Changes> observeChanges() {
		return RxJavaInterop.toV2Observable(mStorIOSQLite.observeChanges());
	}

	@NonNull
	public Observable<Changes> observeChangesInTables(@NonNull Set<String> tables) {
		return RxJavaInterop.toV2Observable(mStorIOSQLite.observeChangesInTables(tables));
	}

	public void setDefaultScheduler(@NonNull Scheduler scheduler) {
		this.defaultScheduler = scheduler;
	}

	@NonNull
	public Scheduler defaultScheduler() {
		return defaultScheduler;
	}
}
