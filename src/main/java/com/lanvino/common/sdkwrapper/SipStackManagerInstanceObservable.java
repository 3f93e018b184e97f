package com.lanvino.common.sdkwrapper;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Hands out the stack manager once it exists; late subscribers get the current one.
 */
public final class SipStackManagerInstanceObservable {
    private static final BehaviorSubject<SipStackManager> sSubject = BehaviorSubject.create();

    private SipStackManagerInstanceObservable() {
    }

    public static Observable<SipStackManager> getObservable() {
        return sSubject;
    }

    static void publish(SipStackManager manager) {
        sSubject.onNext(manager);
    }
}
