package io.dcloud.uniapp.ui.transition

import android.animation.Animator
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.dom.node.DomNode
import io.dcloud.uniapp.extension.toCamelCase
import io.dcloud.uniapp.ui.animation.UniTransformAnimation
import io.dcloud.uniapp.util.UniUtil

/**
 * CSS transitions of one node: when a transitioned style changes, the host view runs from the
 * previous value to the new one. The style itself is still applied as usual.
 */
class UniTransition(private val node: DomNode) {
    /**
     * Duration 0 means style changes apply at once, until a transition duration is set.
     */
    private var properties: List<String> = listOf("all")
    private var duration = 0L
    private var delay = 0L
    private var timing: String? = "ease"
    private var animator: Animator? = null

    /** Takes the transition* keys of [styles]. */
    fun updateTranstionParams(styles: MutableMap<String, Any?>) {
        styles["transitionProperty"]?.let { v ->
            properties = UniUtil.getString(v)?.split(',')?.map { it.trim().toCamelCase() } ?: properties
        }
        styles["transitionDuration"]?.let { duration = parseTime(it) }
        styles["transitionDelay"]?.let { delay = parseTime(it) }
        styles["transitionTimingFunction"]?.let { timing = UniUtil.getString(it) }
    }

    fun hasTransitionProperty(styles: Map<String, Any?>): Boolean {
        // With a zero duration nothing is treated as transitioned.
        return duration > 0 && styles.keys.any { isTransitioned(it) }
    }

    /** Animates the transitioned keys from the values the component had so far. */
    fun startTransition(styles: Map<String, Any?>) {
        val from = LinkedHashMap<String, Any?>()
        val to = LinkedHashMap<String, Any?>()
        for ((key, value) in styles) {
            // Transitioned keys outside ANIMATABLE, such as width under "all", are only set, not
            // animated.
            if (isTransitioned(key) && key in ANIMATABLE) {
                // The start value is the style the component had before this change. A key never
                // set and missing from UNSET starts from null.
                from[key] = node.componentStyle[key] ?: UNSET[key]
                to[key] = value
            }
        }
        if (to.isEmpty()) {
            return
        }
        UniSDKEngine.queueManager.runOnUIQueue {
            val view = node.getComponent()?.hostView ?: return@runOnUIQueue
            // A running transition is cancelled first so two animators never drive the same view.
            animator?.cancel()
            animator = UniTransformAnimation.createAnimator(view, from, to, duration, delay, timing).also { it.start() }
        }
    }

    fun cancel() {
        UniSDKEngine.queueManager.runOnUIQueue {
            animator?.cancel()
            animator = null
        }
    }

    private fun isTransitioned(key: String): Boolean {
        return properties.contains("all") || properties.contains(key) ||
            (key.startsWith("border") && key.endsWith("Color") && properties.contains("borderColor"))
    }

    companion object {
        private val ANIMATABLE = setOf(
            "opacity", "backgroundColor", "borderColor", "borderTopColor", "borderRightColor",
            "borderBottomColor", "borderLeftColor", "transform", "height"
        )

        /** What a view shows for a style that was never set; the posted animator sees the new value. */
        private val UNSET = mapOf("opacity" to 1, "backgroundColor" to "transparent", "transform" to "none")

        /** A transition for a node whose styles name a duration or properties; otherwise null. */
        fun fromMap(styles: Map<String, Any?>, node: DomNode): UniTransition? {
            // A node with only a delay or a timing function gets no transition.
            if (!styles.containsKey("transitionDuration") && !styles.containsKey("transitionProperty")) {
                return null
            }
            return UniTransition(node).apply { updateTranstionParams(styles.toMutableMap()) }
        }

        /** "300ms", "0.3s" or a number of ms. */
        private fun parseTime(v: Any?): Long {
            val s = UniUtil.getString(v)?.trim() ?: return 0L
            return when {
                // "ms" is checked before "s" because "ms" also ends with "s". "300ms" gives 300,
                // "0.3s" gives 300, "250" gives 250, and text that does not parse gives 0.
                // Fractions of a millisecond are dropped.
                s.endsWith("ms") -> s.dropLast(2).toFloatOrNull()?.toLong() ?: 0L
                s.endsWith("s") -> ((s.dropLast(1).toFloatOrNull() ?: 0f) * 1000).toLong()
                else -> s.toFloatOrNull()?.toLong() ?: 0L
            }
        }
    }
}
