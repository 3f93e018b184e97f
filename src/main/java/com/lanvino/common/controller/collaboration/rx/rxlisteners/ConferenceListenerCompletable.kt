/*
 * Bridges conference callbacks to an RxJava Completable. A caller stores a CompletableEmitter in
 * emitter, and callback code then calls reactToCompletableSuccess or reactToCompletableError.
 * These either complete the emitter or fail it with a CollabConferenceException carrying accountId
 * and conferenceId. Both methods and the emitter getter and setter share the instance lock, so
 * replacing the emitter cannot interleave with a reaction.
 */
package com.lanvino.common.controller.collaboration.rx.rxlisteners

import android.util.Log

import com.lanvino.common.controller.collaboration.rx.exceptions.CollabConferenceException
import com.counterpath.sdk.handler.SipVccsConferenceHandler

import io.reactivex.CompletableEmitter

open class ConferenceListenerCompletable(
    val accountId: Int,
    val conferenceId: Int
) : SipVccsConferenceHandler.SipVccsConferenceAdapter() {

    /**
     * Stays null until a caller sets it; while it is null or disposed, every react call emits
     * nothing and returns -2147483647.
     */
    @Volatile
    @get:Synchronized
    @set:Synchronized
    var emitter: CompletableEmitter? = null

    @Synchronized
    fun <T : Any> reactToCompletableSuccess(
        event: T?,
        missingMessage: String,
        eventConsumer: (T.() -> Unit)? = null
    ): Int {
        val currentEmitter = emitter ?: return -2147483647
        if (currentEmitter.isDisposed) return -2147483647
        return if (event != null) {
            try {
                // The consumer runs before onComplete, so an exception from it turns the outcome
                // into an error instead of a completion.
                eventConsumer?.invoke(event)
            } catch (e: Exception) {
                return onErrorSafe(currentEmitter, CollabConferenceException(accountId, conferenceId, e))
            }
            currentEmitter.onComplete()
            0
        } else {
            onErrorSafe(currentEmitter, CollabConferenceException(accountId, conferenceId, missingMessage))
        }
    }

    @Synchronized
    fun <T : Any> reactToCompletableError(error: T?, lazyMessage: T.() -> String): Int {
        val currentEmitter = emitter ?: return -2147483647
        if (currentEmitter.isDisposed) return -2147483647

        // A null error still terminates the emitter, using ERROR_EVENT_MISSING as its message;
        // lazyMessage is invoked only for a non-null error.
        return if (error != null) {
            onErrorSafe(currentEmitter, CollabConferenceException(accountId, conferenceId, error.lazyMessage()))
        } else {
            onErrorSafe(currentEmitter, CollabConferenceException(accountId, conferenceId, ERROR_EVENT_MISSING))
        }
    }

    // Returns 0 when the error was delivered, -2147483647 otherwise
    @Synchronized
    private fun onErrorSafe(emitter: CompletableEmitter, exception: Exception): Int {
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
        val TAG = "ConferenceListenerCompletable"
        const val ERROR_EVENT_MISSING = "Missing event: Error"
    }
}
