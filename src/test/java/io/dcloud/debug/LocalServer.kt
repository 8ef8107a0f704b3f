package io.dcloud.debug

import android.app.Activity
import io.dcloud.uniapp.interfaces.IServer

/** Stand-in for the optional IDE server that DebugManger builds by reflection: records the last one. */
class LocalServer(val activity: Activity, val ip: String, val port: String) : IServer {
    var started = false

    init {
        // Each construction replaces last, so a test reads the most recent instance.
        last = this
    }

    override fun start() {
        started = true
    }

    override fun stop() {
        started = false
    }

    companion object {
        var last: LocalServer? = null
    }
}
