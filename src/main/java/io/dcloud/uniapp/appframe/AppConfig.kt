package io.dcloud.uniapp.appframe

/**
 * App-wide settings; the generated app supplies a subclass with a no-arg constructor. Fields and
 * getters sit side by side so both config.singleThread and config.getSingleThread() work.
 */
open class AppConfig {
    /** True runs DOM work on the UI thread instead of a DOM thread. */
    @JvmField
    var singleThread: Boolean = false

    /** Default flex direction of the app's nodes: row, row-reverse, column or column-reverse. */
    @JvmField
    var flexDirection: String? = null

    /**
     * Mirrors the field for callers that use the getter form.
     */
    fun getSingleThread(): Boolean = singleThread

    /**
     * Empty by default; the generated subclass supplies the app's name.
     */
    open fun getName(): String = ""
}
