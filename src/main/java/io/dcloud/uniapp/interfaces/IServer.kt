package io.dcloud.uniapp.interfaces

/**
 * A debug server that can be started and stopped.
 */
interface IServer {
    /**
     * Starting or stopping twice depends on the implementation.
     */
    fun start()

    fun stop()
}
