package io.dcloud.uniapp.queue;

import android.os.Looper;

/**
 * A thread with a looper that runs posted work in order. Java, so Kotlin callers can read the
 * looper as the property {@code looper}.
 */
public interface IQueueThread {
    Looper getLooper();

    /** Returns false when the thread has been quit and the runnable was not posted. */
    boolean runOnQueue(Runnable runnable);

    /**
     * Like runOnQueue, after a delay in milliseconds.
     */
    boolean runOnQueueDelay(Runnable runnable, long delayMillis);

    boolean isOnThread();

    /** Quits the looper and waits for the thread to end, unless called on that thread. */
    void quitSynchronous();
}
