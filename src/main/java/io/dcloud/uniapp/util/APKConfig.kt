package io.dcloud.uniapp.util

/**
 * Build settings of the host app. DEBUG gates the debug server and the load-error dialog.
 */
object APKConfig {
    @JvmField
    var DEBUG: Boolean = uni.UNI05186D0.BuildConfig.DEBUG

    fun getDEBUG(): Boolean {
        return DEBUG
    }
}
