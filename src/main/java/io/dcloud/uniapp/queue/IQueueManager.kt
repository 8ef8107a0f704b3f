package io.dcloud.uniapp.queue

/**
 * The engine's two work queues: the UI (main) thread and the DOM thread. In single-thread mode DOM
 * work runs on the UI thread.
 */
interface IQueueManager {
    val domCoroutineDispatcher: DomCoroutineDispatcher

    fun setSingleThread(useSingleThread: Boolean)

    fun isOnUIThread(): Boolean

    fun isOnDomThread(): Boolean

    fun runOnUIQueue(runnable: Runnable)

    fun runOnUIQueueDelay(runnable: Runnable, delayMillis: Long)

    /**
     * Posts the runnable to the DOM thread's queue.
     */
    fun runOnDomQueue(runnable: Runnable)

    /**
     * Queued DOM work, as opposed to a plain post.
     */
    fun runOnDomTask(runnable: Runnable)

    fun runOnDomQueueDelay(runnable: Runnable, delayMillis: Long)

    fun destroy()
}
