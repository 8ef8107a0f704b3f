/*
 * Tests MessageHandler's dispatch under Robolectric's paused main looper. Messages and runnables
 * wait until the looper is idled, then run in posting order on the main thread. Delayed work runs
 * only once its full delay has passed, and removeCallbacks drops pending posts of a runnable. The
 * listener asserts it is on the main looper and records each argument in ran.
 */
package io.dcloud.uniapp.appframe.util

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MessageHandlerTest {
    private val ran = mutableListOf<Any?>()
    private val listener = object : MessageHandler.IMessages {
        override fun execute(pArgs: Any?) {
            assertTrue(Looper.myLooper() == Looper.getMainLooper())
            ran.add(pArgs)
        }
    }

    /**
     * Moves the paused looper's clock forward by ms and runs whatever falls due, so delays can be
     * checked to the millisecond.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun messageAndRunnableRunOnMainThread() {
        MessageHandler.sendMessage(listener, "msg")
        MessageHandler.post { ran.add("run") }
        assertEquals(emptyList<Any?>(), ran)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<Any?>("msg", "run"), ran)
    }

    @Test
    fun delayedWorkRunsOnlyAfterItsDelay() {
        MessageHandler.sendMessage(listener, 100, null)
        MessageHandler.postDelayed({ ran.add("run") }, 200)
        idleFor(99)
        assertEquals(emptyList<Any?>(), ran)
        idleFor(1)
        assertEquals(listOf<Any?>(null), ran)
        idleFor(100)
        assertEquals(listOf<Any?>(null, "run"), ran)
    }

    @Test
    fun removedRunnableNeverRuns() {
        val r = Runnable { ran.add("removed") }
        MessageHandler.postDelayed(r, 50)
        MessageHandler.post(r)
        // This one call drops both the delayed and the immediate post of r.
        MessageHandler.removeCallbacks(r)
        idleFor(100)
        assertEquals(emptyList<Any?>(), ran)
    }
}
