package io.dcloud.uniapp.appframe

/**
 * Registry of app hosts by appid; the last one inserted is the current app.
 */
object UniAppManager {
    private val apps = mutableMapOf<String, IAppDelegate>()
    private var current: IAppDelegate? = null

    /** Throws when no app is registered. */
    @get:JvmName("currentAppProp")
    val currentApp: IAppDelegate
        get() = current!!

    fun getCurrentApp(): IAppDelegate = currentApp

    /**
     * Registering an appid again replaces its host and makes it current again.
     */
    fun insetApp(app: IAppDelegate) {
        apps[app.appid] = app
        current = app
    }

    fun remove(appid: String) {
        // Only removing the current app moves current, to the last entry in map order, or null
        // when none is left; a re-registered appid keeps its first slot.
        if (apps.remove(appid) === current) {
            current = apps.values.lastOrNull()
        }
    }

    fun findApp(appid: String): IAppDelegate? = apps[appid]
}
