package io.dcloud.uniapp.queue

import java.util.concurrent.CountDownLatch

/**
 * Hands one value from one thread to another: getOrThrow blocks until set has been called.
 */
class ResultFuture<T> {
    private val latch = CountDownLatch(1)

    @Volatile
    private var value: T? = null

    /**
     * The value is written before countDown, so a waiter released by the latch reads it. A later
     * set replaces it but cannot block anyone again.
     */
    fun set(v: T?) {
        value = v
        latch.countDown()
    }

    /**
     * Throws InterruptedException if the waiting thread is interrupted.
     */
    fun getOrThrow(): T? {
        // Waits without a timeout; if set is never called this never returns.
        latch.await()
        return value
    }
}
