/*
 * Relays each set of changed settings that a commit publishes to the current subscribers; only
 * this package can publish.
 */
package com.lanvino.common.controller.settings.core;

import com.lanvino.common.controller.settings.ESetting;

import java.util.Set;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/** Stream of committed setting changes: one item (the changed settings) per commit. */
public final class SettingsObservable {

	/**
	 * Serialized, so publishes from several threads reach subscribers one at a time; late
	 * subscribers get no past items.
	 */
	private static final Subject<Set<ESetting>> sChanges = PublishSubject.<Set<ESetting>>create().toSerialized();

	private SettingsObservable() {
	}

	public static Observable<Set<ESetting>> getObservable() {
		return sChanges;
	}

	static void publish(Set<ESetting> changed) {
		sChanges.onNext(changed);
	}
}
