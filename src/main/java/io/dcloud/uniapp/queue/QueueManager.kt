/*
 * Routes work to two looper-backed queues: the main UI thread and a dedicated DOM thread. Both are
 * created when the manager is constructed. The singleThread flag sends DOM queue posts and the
 * DOM-thread check to the UI queue instead. Because the flag is read on every call, changing it
 * affects only later calls. Callers get instances through create and shut them down with destroy.
 */
package io.dcloud.uniapp.queue

import android.os.Looper

class QueueManager private constructor() : IQueueManager {

    private var singleThread: Boolean = false
    override val domCoroutineDispatcher: DomCoroutineDispatcher = DomCoroutineDispatcher()
    /**
     * The UI queue wraps the main looper. The DOM queue starts its own thread at once, even if
     * single-thread mode is switched on later.
     */
    private var mUIQueueThread: QueueThreadImpl? = QueueThreadImpl.createMain()
    private var mDomThread: QueueThreadImpl? = QueueThreadImpl.create("dom")

    companion object {
        fun create(): QueueManager {
            return QueueManager()
        }
    }

    override fun setSingleThread(useSingleThread: Boolean) {
        this.singleThread = useSingleThread
    }

    override fun isOnUIThread(): Boolean {
        return this.mUIQueueThread?.isOnThread() == true
    }

    override fun isOnDomThread(): Boolean {
        return if (this.singleThread) {
            this.mUIQueueThread?.isOnThread() == true
        } else
            this.mDomThread?.isOnThread() == true
    }

    override fun runOnUIQueue(runnable: Runnable) {
        this.mUIQueueThread?.runOnQueue(runnable)
    }

    override fun runOnUIQueueDelay(runnable: Runnable, delayMillis: Long) {
        this.mUIQueueThread?.runOnQueueDelay(runnable, delayMillis)
    }

    override fun runOnDomQueue(runnable: Runnable) {
        if (this.singleThread) {
            this.mUIQueueThread?.runOnQueue(runnable)
        } else {
            this.mDomThread?.runOnQueue(runnable)
        }
    }

    /**
     * Unlike runOnDomQueue, this ignores singleThread and always posts to the DOM thread.
     */
    override fun runOnDomTask(runnable: Runnable) {
        this.mDomThread?.runOnQueue(runnable)
    }

    override fun runOnDomQueueDelay(runnable: Runnable, delayMillis: Long) {
        if (this.singleThread) {
            this.mUIQueueThread?.runOnQueueDelay(runnable, delayMillis)
        } else {
            this.mDomThread?.runOnQueueDelay(runnable, delayMillis)
        }
    }

    override fun destroy() {
        // The main looper is skipped because Android does not allow quitting it. Each
        // quitSynchronous call blocks until its worker thread has exited.
        if (this.mUIQueueThread?.looper != Looper.getMainLooper()) {
            this.mUIQueueThread?.quitSynchronous()
        }
        if (this.mDomThread?.looper != Looper.getMainLooper()) {
            this.mDomThread?.quitSynchronous()
        }
    }
}
