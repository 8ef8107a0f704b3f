package io.dcloud.uniapp.util

import java.util.concurrent.ConcurrentHashMap

/**
 * Time records of each app, by appid.
 */
object AppTimeTrace {
    private val apps = ConcurrentHashMap<String, AppTimeInfo>()

    /**
     * Monotonic, for durations only, not for wall-clock times.
     */
    val nanoTime: Long
        get() = System.nanoTime()

    /** Created on first use. */
    fun getAppTimeInfo(appid: String): AppTimeInfo {
        return apps.getOrPut(appid) { AppTimeInfo() }
    }

    fun getTimeMillis(): Long {
        return System.currentTimeMillis()
    }

    /** Runs block and returns the time it took, in ms. */
    inline fun recordTimeMethod(block: () -> Unit): Double {
        val start = nanoTime
        block()
        // Nanoseconds to ms: 2,500,000 ns gives 2.5.
        return (nanoTime - start) * 1E-6
    }
}
