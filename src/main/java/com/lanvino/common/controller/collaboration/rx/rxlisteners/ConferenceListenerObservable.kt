/*
 * Bridges conference callbacks to an RxJava Observable through a stored ObservableEmitter.
 * reactToObservableSuccess emits a whole converted batch and then completes.
 * reactToObservableEvent emits one converted item and leaves the stream open for later callbacks.
 * reactToObservableError terminates the stream with a CollabConferenceException carrying accountId
 * and conferenceId. All three methods and the emitter accessors share the instance lock, so items
 * from concurrent callbacks are emitted one call at a time.
 */
package com.lanvino.common.controller.collaboration.rx.rxlisteners

import android.util.Log

import com.lanvino.common.controller.collaboration.rx.exceptions.CollabConferenceException
import com.counterpath.sdk.handler.SipVccsConferenceHandler

import io.reactivex.ObservableEmitter

open class ConferenceListenerObservable<E : Any>(
    val accountId: Int,
    val conferenceId: Int
) : SipVccsConferenceHandler.SipVccsConferenceAdapter() {

    /**
     * Must be set before callbacks arrive; while null or disposed, every react call emits nothing
     * and returns -2147483647.
     */
    @Volatile
    @get:Synchronized
    @set:Synchronized
    var emitter: ObservableEmitter<E>? = null

    @Synchronized
    fun <T : Any> reactToObservableSuccess(
        event: T?,
        missingMessage: String,
        eventConverter: T.() -> Iterable<E>?
    ): Int {
        val currentEmitter = emitter ?: return -2147483647
        if (currentEmitter.isDisposed) return -2147483647
        return when {
            // Example: a converter returning listOf(a, b) gives onNext(a), onNext(b), onComplete
            // and a return of 0. An empty list gives only onComplete and 0, and null gives a
            // conversion error.
            event != null -> eventConverter.invoke(event)?.let {
                it.forEach { currentEmitter.onNext(it) }
                currentEmitter.onComplete()
                0
            } ?: onErrorSafe(
                currentEmitter,
                CollabConferenceException(accountId, conferenceId, ERROR_EVENT_CONVERSION_FAILED)
            )
            else -> onErrorSafe(currentEmitter, CollabConferenceException(accountId, conferenceId, missingMessage))
        }
    }

    @Synchronized
    fun <T : Any> reactToObservableEvent(
        event: T?,
        missingMessage: String,
        eventConverter: T.() -> E?
    ): Int {
        val currentEmitter = emitter ?: return -2147483647
        if (currentEmitter.isDisposed) return -2147483647
        return when {
            // Unlike the batch method, this does not complete the stream, so repeated callbacks
            // can each add one item until an error or a completing call ends it.
            event != null -> eventConverter.invoke(event)?.let {
                currentEmitter.onNext(it)
                0
            } ?: onErrorSafe(
                currentEmitter,
                CollabConferenceException(accountId, conferenceId, ERROR_EVENT_CONVERSION_FAILED)
            )
            else -> onErrorSafe(currentEmitter, CollabConferenceException(accountId, conferenceId, missingMessage))
        }
    }

    @Synchronized
    fun <T : Any> reactToObservableError(error: T?, lazyMessage: T.() -> String): Int {
        val currentEmitter = emitter ?: return -2147483647
        if (currentEmitter.isDisposed) return -2147483647

        return when {
            // A null error still terminates the stream, using ERROR_EVENT_MISSING as its message.
            error != null -> onErrorSafe(currentEmitter, CollabConferenceException(accountId, conferenceId, error.lazyMessage()))
            else -> onErrorSafe(currentEmitter, CollabConferenceException(accountId, conferenceId, ERROR_EVENT_MISSING))
        }
    }

    // Returns 0 when the error was delivered, -2147483647 otherwise
    @Synchronized
    private fun onErrorSafe(emitter: ObservableEmitter<E>, exception: Exception): Int {
        return try {
            // tryOnError returns false without signalling when the emitter is already disposed or
            // terminated.
            if (!emitter.tryOnError(exception)) {
                Log.d(TAG, "Failed to deliver: $exception")
                -2147483647
            } else 0
        } catch (e: Throwable) {
            println("${emitter.javaClass.simpleName} | Error while emitting exception: $exception")
            -2147483647
        }
    }

    private companion object {
        val TAG = "ConferenceListenerObservable"
        const val ERROR_EVENT_MISSING = "Missing event: Error"
        const val ERROR_EVENT_CONVERSION_FAILED = "Event conversion failed"
    }
}
