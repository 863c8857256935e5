/*
 * A publish-subscribe hub: listeners live in a copy-on-write set, so a listener registered twice
 * is held once, and dispatch walks a snapshot, so listeners may unregister during delivery.
 */
package online.lanvavex.app.service.data

import java.util.concurrent.CopyOnWriteArraySet

fun interface DataListener<T> {
    fun onData(data: T)
}

/**
 * Hands each dispatched item to every registered listener.
 */
open class DataDispatcher<T> {
    private val listeners = CopyOnWriteArraySet<DataListener<T>>()

    fun registerListener(listener: DataListener<T>) {
        listeners.add(listener)
    }

    fun unregisterListener(listener: DataListener<T>) {
        listeners.remove(listener)
    }

    fun dispatch(data: T) {
        listeners.forEach { it.onData(data) }
    }
}
