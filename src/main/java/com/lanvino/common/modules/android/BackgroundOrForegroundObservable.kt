/*
 * Holds the app's background or foreground state in a process-wide singleton that starts as
 * Background, and publishes changes through a PublishSubject. notify() emits only when the new
 * state is a different instance, so repeated identical reports produce nothing. Subscribers
 * receive only changes made after they subscribe and use getCurrentState() for the present value.
 */
package com.lanvino.common.modules.android

import com.lanvino.common.util.Log

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

object BackgroundOrForegroundObservable {

    fun notify(currentState: BackgroundOrForegroundState) {
        Log.i(LOG_TAG, "App is in: $mCurrentState, new state: $currentState")
        // onNext runs before mCurrentState is updated, so a subscriber calling getCurrentState()
        // during delivery still sees the previous state.
        if (mCurrentState !== currentState) {
            mObservable.onNext(currentState)
            mCurrentState = currentState
        }
    }

    fun getObservable(): Observable<BackgroundOrForegroundState> {
        return mObservable
    }

    fun getCurrentState(): BackgroundOrForegroundState {
        return mCurrentState
    }

    private val LOG_TAG = "BackgroundOrForegroundObservable"

    private var mCurrentState = BackgroundOrForegroundState.Background
    private val mObservable: PublishSubject<BackgroundOrForegroundState> = PublishSubject.create()
}
