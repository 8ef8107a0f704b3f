package io.dcloud.uts

import io.dcloud.uniapp.UniSDKEngine
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

private val timerIds = AtomicInteger()
private val pendingTimers = ConcurrentHashMap.newKeySet<Int>()

/**
 * Runs the callback once, later, on the DOM queue; the returned id cancels it via clearTimeout.
 */
fun setTimeout(callback: () -> Unit, delay: Number): Number {
    // Ids start at 1 and only increase.
    val id = timerIds.incrementAndGet()
    pendingTimers.add(id)
    UniSDKEngine.getQueueManager().runOnDomQueueDelay(Runnable {
        // remove returns false once the id is cleared, so a cancelled or already-run callback
        // never runs; the queued runnable still fires.
        if (pendingTimers.remove(id)) {
            callback()
        }
    }, delay.toLong())
    return id
}

fun clearTimeout(id: Number?) {
    if (id != null) {
        pendingTimers.remove(id.toInt())
    }
}
