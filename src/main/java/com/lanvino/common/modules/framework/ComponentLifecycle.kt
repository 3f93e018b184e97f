package com.lanvino.common.modules.framework

import com.lanvino.common.util.Log
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import java.util.concurrent.ConcurrentHashMap

/**
 * The component-state bus: components (1 app, 8 controller, 8388616 controller ready, 4194320 service) publish
 * their states (1 creating, 2 step, 3 up, 4 destroying, 5 destroy step, 6 destroyed; 0 never published).
 */
object ComponentLifecycle {
    private const val TAG = "ComponentLifecycle"

    /** One published state of a component; [step] of [maxStep] for the step states. */
    data class ComponentEvent(val componentId: Int, val state: Int, val step: Int = 0, val maxStep: Int = 0)

    private val mLastEvents = ConcurrentHashMap<Int, ComponentEvent>()
    private val mEvents: Subject<ComponentEvent> = PublishSubject.create<ComponentEvent>().toSerialized()

    fun publishComponentState(componentId: Int, state: Int) = publish(ComponentEvent(componentId, state))

    fun publishComponentStep(componentId: Int, state: Int, step: Int, maxStep: Int) =
            publish(ComponentEvent(componentId, state, step, maxStep))

    private fun publish(event: ComponentEvent) {
        Log.d(TAG, "component ${event.componentId}: ${stateName(event.state)}" +
                if (event.maxStep > 0) " ${event.step}/${event.maxStep}" else "")
        synchronized(this) {
            mLastEvents[event.componentId] = event
            mEvents.onNext(event)
        }
    }

    /** The last state the component published, 0 if none. */
    fun getLastState(componentId: Int): Int = mLastEvents[componentId]?.state ?: 0

    /** The component's states: the last one published (if any), then each new one. */
    fun track(componentId: Int): Observable<ComponentEvent> = Observable.create { emitter ->
        synchronized(this) {
            mLastEvents[componentId]?.let { emitter.onNext(it) }
            emitter.setDisposable(mEvents.filter { it.componentId == componentId }.subscribe { emitter.onNext(it) })
        }
    }

    fun clear(componentId: Int) {
        mLastEvents.remove(componentId)
    }

    fun clearAll() {
        mLastEvents.clear()
    }

    @JvmStatic
    fun stateName(state: Int): String = when (state) {
        0 -> "none"
        1 -> "creating"
        2 -> "creating step"
        3 -> "created"
        4 -> "destroying"
        5 -> "destroying step"
        6 -> "destroyed"
        else -> "unknown($state)"
    }
}
