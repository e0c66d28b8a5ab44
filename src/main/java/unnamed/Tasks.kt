/*
 * Completion state for a task, guarded by one lock object that waiters can wait on. A task
 * completes once, with a result or a cancellation, then wakes waiters and runs its listeners.
 */
package unnamed

open class SimpleMutableTask {
    @JvmField
    val lock = Any()

    @JvmField
    var complete = false

    @JvmField
    var exception: Exception? = null

    @JvmField
    val listeners = ArrayList<Runnable>()

    // Each listener runs once: the list is emptied before they run.
    fun notifyListeners() {
        val toRun = ArrayList(listeners)
        listeners.clear()
        toRun.forEach { it.run() }
    }
}

class MutableTask : SimpleMutableTask() {
    @JvmField
    var result: Any? = null

    @JvmField
    var cancelled = false

    fun trySetResult(result: Any?): Boolean = tryComplete { this.result = result }

    fun trySetCanceled(): Boolean = tryComplete { cancelled = true }

    /**
     * The check and the set happen under the lock, so among racing callers only the first returns
     * true; later callers change nothing and run no listeners.
     */
    private inline fun tryComplete(outcome: () -> Unit): Boolean {
        synchronized(lock) {
            if (complete) return false
            complete = true
            outcome()
            (lock as java.lang.Object).notifyAll()
            notifyListeners()
            return true
        }
    }
}
