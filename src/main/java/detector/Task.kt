/*
 * Stores a single outcome and runs listeners on it. Listeners added before completion are queued
 * and run when the task completes; listeners added afterwards run at once. Both paths hold the
 * same lock.
 */
package detector

import scanner.FailureListener
import scanner.SuccessListener

// Completed by the detector; a listener is called once the task has its result or error.
class Task {
    private var done = false
    private var result: Any? = null
    private var error: Exception? = null
    private val pending = mutableListOf<() -> Unit>()

    fun setResult(value: Any?) = complete { result = value }

    fun setError(value: Exception) = complete { error = value }

    /**
     * This fires only when no error was set, so a null result still counts as success.
     */
    fun addOnSuccessListener(listener: SuccessListener) =
        whenDone { if (error == null) listener.onSuccess(result) }

    fun addOnFailureListener(listener: FailureListener) = whenDone { error?.let(listener::onFailure) }

    @Synchronized
    private fun complete(set: () -> Unit) {
        set()
        done = true
        // Queued listeners run while the lock is still held, and are then cleared so each one runs
        // only once.
        pending.forEach { it() }
        pending.clear()
    }

    @Synchronized
    private fun whenDone(listener: () -> Unit): Task {
        if (done) listener() else pending += listener
        return this
    }
}
