package uni.UNI05186D0

import io.dcloud.uniapp.appframe.AppConfig

/**
 * The app's settings, found by the host as "<app package>.UniAppConfig".
 */
class UniAppConfig : AppConfig() {
    init {
        // With this set, the DOM and UI queues run on one thread.
        singleThread = true
        flexDirection = "column"
    }

    override fun getName(): String {
        return "slider 滑块 x 100"
    }
}
