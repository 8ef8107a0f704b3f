/*
 * Checks QueueManager's thread routing. In the default multi-thread mode, DOM work runs on a
 * thread named io_dcloud_uniapp_dom and UI work on the main thread. Single-thread mode moves
 * DOM-queue work to the main thread, but runOnDomTask stays on the DOM thread. Delayed work waits
 * its full delay, and a destroyed manager's DOM queue runs nothing.
 */
package io.dcloud.uniapp.queue

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class QueueManagerTest {
    private val manager = QueueManager.create()

    @After
    fun tearDown() {
        manager.destroy()
    }

    /** Runs the post on the queue and returns the thread name and the two checks seen there. */
    private fun probe(post: (Runnable) -> Unit): Triple<String, Boolean, Boolean> {
        val latch = CountDownLatch(1)
        var seen = Triple("", false, false)
        post(Runnable {
            seen = Triple(Thread.currentThread().name, manager.isOnDomThread(), manager.isOnUIThread())
            latch.countDown()
        })
        // Idling the main looper runs UI-side posts, and the latch wait also covers work that runs
        // on the DOM thread by itself.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(latch.await(5, TimeUnit.SECONDS))
        return seen
    }

    @Test
    fun multiThreadRunsDomWorkOnItsOwnThread() {
        // The test body runs on the main thread, so it counts as the UI thread.
        assertTrue(manager.isOnUIThread())
        assertFalse(manager.isOnDomThread())
        assertEquals(Triple("io_dcloud_uniapp_dom", true, false), probe(manager::runOnDomQueue))
        assertEquals(Triple(Looper.getMainLooper().thread.name, false, true), probe(manager::runOnUIQueue))
    }

    @Test
    fun singleThreadRunsDomWorkOnTheUiThread() {
        manager.setSingleThread(true)
        val main = Looper.getMainLooper().thread.name
        assertTrue(manager.isOnDomThread())
        assertEquals(Triple(main, true, true), probe(manager::runOnDomQueue))
        // runOnDomTask keeps to the DOM thread even in single-thread mode.
        assertEquals("io_dcloud_uniapp_dom", probe(manager::runOnDomTask).first)
    }

    @Test
    fun delayedWorkWaitsAndDestroyStopsTheDomQueue() {
        manager.setSingleThread(true)
        var ran = 0
        manager.runOnDomQueueDelay({ ran++ }, 100)
        manager.runOnUIQueueDelay({ ran++ }, 100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99))
        assertEquals(0, ran)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(2, ran)

        // Multi-thread mode is restored first so the post goes to the destroyed DOM thread and not
        // to the main looper, which this wait never idles.
        manager.setSingleThread(false)
        manager.destroy()
        val latch = CountDownLatch(1)
        manager.runOnDomQueue { latch.countDown() }
        assertFalse(latch.await(200, TimeUnit.MILLISECONDS))
    }
}
