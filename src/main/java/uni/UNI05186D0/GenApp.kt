package uni.UNI05186D0

import io.dcloud.uts.Map
import io.dcloud.uts.utsMapOf

/**
 * The app component; its styles are the app-global style sheet every page merges under its own.
 */
open class GenApp {
    companion object {
        val styles: Map<String, Map<String, Map<String, Any>>>
            get() {
                // An empty map: the app adds no global style rules.
                return utsMapOf()
            }
    }
}
