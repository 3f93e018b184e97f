package com.lanvino.common.controller;

import android.support.annotation.NonNull;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Emits the controller once it is built; it is replayed to subscribers that come later.
 */
public final class ControllerObservable {

	private static final BehaviorSubject<Controller> sSubject = BehaviorSubject.create();

	private ControllerObservable() {
	}

	public static Observable<Controller> getObservable() {
		return sSubject;
	}

	public static void publish(@NonNull Controller controller) {
		sSubject.onNext(controller);
	}
}
