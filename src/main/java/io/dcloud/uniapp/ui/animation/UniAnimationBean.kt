/*
 * Parses an animation request's JSON into target styles and timing. Missing duration and delay
 * read as 0 and a missing timingFunction as linear; malformed JSON throws JSONException.
 */
package io.dcloud.uniapp.ui.animation

import org.json.JSONObject

/**
 * One animation step: the target styles, and timing in ms.
 */
class UniAnimationBean(
    val styles: Map<String, Any?>,
    val duration: Long,
    val delay: Long,
    val timingFunction: String?
) {
    class Style {
        companion object {
            const val BACKGROUND_COLOR = "backgroundColor"
        }
    }

    companion object {
        /** Reads `{styles, duration, timingFunction, delay}`. */
        fun parse(params: String): UniAnimationBean {
            val json = JSONObject(params)
            val styles = LinkedHashMap<String, Any?>()
            // Each style value is kept as org.json returned it, such as a String, a Number or a
            // nested JSONObject.
            json.optJSONObject("styles")?.let { obj ->
                obj.keys().forEach { styles[it] = obj.get(it) }
            }
            return UniAnimationBean(styles, json.optLong("duration"), json.optLong("delay"), json.optString("timingFunction", "linear"))
        }
    }
}
