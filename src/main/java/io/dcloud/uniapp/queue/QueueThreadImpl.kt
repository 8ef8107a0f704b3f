/*
 * Wraps an Android looper and its handler so that work can be posted onto one thread, either the
 * main thread or a newly started worker. Each kind has its own factory method. createThread starts
 * a thread that prepares and runs a looper, and the looper is handed back to the caller for
 * wrapping. After quitSynchronous the instance refuses new work, and its post methods return
 * false.
 */
package io.dcloud.uniapp.queue

import android.os.Handler
import android.os.Looper
import android.os.Process

/**
 * 线程
 */
class QueueThreadImpl private constructor(val name: String, looper: Looper) :
    IQueueThread {
    private val mLooper: Looper
    override fun getLooper(): Looper {
        return this.mLooper
    }

    private val mHandler: Handler
    /**
     * Set only by quitSynchronous and never cleared, so a quit queue cannot be reused.
     */
    private var mIsFinished = false

    init {
        this.mLooper = looper
        this.mHandler = Handler(looper)
    }

    override fun runOnQueue(runnable: Runnable): Boolean {
        if (this.mIsFinished) {
            return false
        }
        mHandler.post(runnable)
        return true
    }

    override fun runOnQueueDelay(runnable: Runnable, delayMillis: Long): Boolean {
        if (this.mIsFinished) {
            return false
        }
        mHandler.postDelayed(runnable, delayMillis)
        return true
    }

    override fun isOnThread(): Boolean {
        return this.mLooper.getThread() === Thread.currentThread()
    }

    override fun quitSynchronous() {
        this.mIsFinished = true
        // Looper.quit drops pending messages. The join is skipped on the looper's own thread,
        // where it would wait on itself forever.
        this.mLooper.quit()
        if (getLooper().getThread() !== Thread.currentThread()) {
            try {
                getLooper().getThread().join()
            } catch (e: InterruptedException) {
            }
        }
    }

    companion object {
        fun isOnUiThread(): Boolean {
            return Looper.getMainLooper().getThread() === Thread.currentThread()
        }

        fun createMain(): QueueThreadImpl {
            // The display priority is applied on the main thread itself, posting it there when
            // created elsewhere.
            val instance = QueueThreadImpl("io_dcloud_uniapp_main", Looper.getMainLooper()!!)
            if (isOnUiThread()) {
                Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY)
            } else {
                instance.runOnQueue { Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY) }
            }
            return instance
        }

        fun createThread(name: String): QueueThreadImpl {
            // The new thread publishes its looper here, and the caller reads it through getOrThrow
            // before wrapping it.
            val future = ResultFuture<Looper>()
            val runnable = Runnable {
                Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY)
                Looper.prepare()
                future.set(Looper.myLooper())
                Looper.loop()
            }
            val thread = Thread(null, runnable, name)
            thread.start()
            val looper = future.getOrThrow()!!
            return QueueThreadImpl(name, looper)
        }

        fun create(name: String): QueueThreadImpl {
            // For example, the name "dom" gives a thread named io_dcloud_uniapp_dom.
            return createThread("io_dcloud_uniapp_${name}")
        }

    }
}
