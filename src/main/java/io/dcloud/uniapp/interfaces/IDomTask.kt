package io.dcloud.uniapp.interfaces

/**
 * A unit of queued DOM or render work.
 */
interface IDomTask {
    /**
     * Runs on the queue the task was posted to.
     */
    fun exec()
}
