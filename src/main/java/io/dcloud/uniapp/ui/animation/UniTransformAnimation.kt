/*
 * Animates a component's host view from its current state to a set of target styles.
 * startAnimation, cancelAnimator and finishAnimator all post to the UI queue, so they run in call
 * order and touch the animator only on that thread. The companion builds one AnimatorSet whose
 * children share duration, delay and interpolator, and turns CSS transform strings into the seven
 * view properties of TRANSFORM_PROPERTIES. The canceled flag decides whether the end of the set
 * reports a finish.
 */
package io.dcloud.uniapp.ui.animation

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.TimeInterpolator
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Property
import android.view.View
import android.view.animation.LinearInterpolator
import android.view.animation.PathInterpolator
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.ui.component.BasicComponent
import io.dcloud.uniapp.util.ResourceUtils
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uniapp.util.ViewUtils

/**
 * animate(): runs the host view from its current look to the styles of [params]
 * (`{styles, duration, timingFunction, delay}`), then calls [onFinish].
 */
class UniTransformAnimation(
    val id: String,
    params: String,
    private val component: BasicComponent<*>,
    private val onFinish: () -> Unit
) {
    /**
     * Parsed at construction, so a malformed params string throws here.
     */
    private val bean = UniAnimationBean.parse(params)
    private var animator: Animator? = null
    private var canceled = false

    fun startAnimation() {
        UniSDKEngine.queueManager.runOnUIQueue {
            // With no host view nothing runs and onFinish is never called.
            val view = component.hostView ?: return@runOnUIQueue
            val set = createAnimator(view, emptyMap(), bean.styles, bean.duration, bean.delay, bean.timingFunction)
            set.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Android ends a canceled animator with onAnimationEnd too; the flag keeps a
                    // cancel from being reported as a finish.
                    if (!canceled) {
                        onFinish()
                    }
                }
            })
            animator = set
            set.start()
        }
    }

    fun cancelAnimator(onCancel: () -> Unit) {
        UniSDKEngine.queueManager.runOnUIQueue {
            // Set before cancel() so the end callback that cancel triggers sees it; onCancel runs
            // even when no animator was started.
            canceled = true
            animator?.cancel()
            onCancel()
        }
    }

    /** Jumps to the end values; the end listener reports the finish. */
    fun finishAnimator() {
        UniSDKEngine.queueManager.runOnUIQueue {
            animator?.end()
        }
    }

    companion object {
        /**
         * The order fixes the indices parseTransform uses: 0 translateX, 1 translateY, 2 scaleX, 3
         * scaleY, 4 rotation, 5 rotationX, 6 rotationY.
         */
        private val TRANSFORM_PROPERTIES: Array<Property<View, Float>> = arrayOf(
            View.TRANSLATION_X, View.TRANSLATION_Y, View.SCALE_X, View.SCALE_Y, View.ROTATION, View.ROTATION_X, View.ROTATION_Y
        )

        /**
         * Animators for the animatable keys of [to] (opacity, backgroundColor, border colors,
         * transform, height). A start value missing from [from] is read from the view.
         */
        fun createAnimator(view: View, from: Map<String, Any?>, to: Map<String, Any?>, duration: Long, delay: Long, timing: String?): AnimatorSet {
            val animators = mutableListOf<Animator>()
            for ((key, value) in to) {
                val start = from[key]
                when (key) {
                    "opacity" -> animators.add(ObjectAnimator.ofFloat(view, View.ALPHA, if (start != null) UniUtil.getFloat(start, 1f) else view.alpha, UniUtil.getFloat(value, 1f)))
                    "backgroundColor" -> {
                        // Unless the view has a border drawable or already a ColorDrawable, its
                        // background, whatever drawable it is, is replaced with a transparent
                        // ColorDrawable before the colour animates.
                        if (ViewUtils.getBorderDrawable(view) == null && view.background !is ColorDrawable) {
                            view.background = ColorDrawable(Color.TRANSPARENT)
                        }
                        animators.add(colorAnimator(view, BackgroundColorProperty(), start, value))
                    }
                    "borderColor" -> animators.add(colorAnimator(view, BorderColorProperty(), start, value))
                    "borderTopColor" -> animators.add(colorAnimator(view, BorderTopColorProperty(), start, value))
                    "borderRightColor" -> animators.add(colorAnimator(view, BorderRightColorProperty(), start, value))
                    "borderBottomColor" -> animators.add(colorAnimator(view, BorderBottomColorProperty(), start, value))
                    "borderLeftColor" -> animators.add(colorAnimator(view, BorderLeftColorProperty(), start, value))
                    "height" -> {
                        val property = HeightProperty()
                        val begin = if (start != null) UniUtil.value2px(start).toInt() else property.get(view)
                        animators.add(ObjectAnimator.ofInt(view, property, begin, UniUtil.value2px(value).toInt()))
                    }
                    "transform" -> {
                        val begin = if (start != null) parseTransform(view, UniUtil.getString(start)) else FloatArray(TRANSFORM_PROPERTIES.size) { TRANSFORM_PROPERTIES[it].get(view) }
                        val end = parseTransform(view, UniUtil.getString(value))
                        // All seven properties animate, and those missing from the end string go
                        // to identity: animating to scale(2) on a view translated 40px moves it
                        // back to 0 while it grows.
                        val holders = Array(TRANSFORM_PROPERTIES.size) { PropertyValuesHolder.ofFloat(TRANSFORM_PROPERTIES[it], begin[it], end[it]) }
                        animators.add(ObjectAnimator.ofPropertyValuesHolder(view, *holders))
                    }
                }
            }
            // The set's duration replaces each child's own, so every property runs on the same
            // curve and delay.
            return AnimatorSet().apply {
                playTogether(animators)
                this.duration = duration
                startDelay = delay
                interpolator = interpolatorOf(timing)
            }
        }

        private fun colorAnimator(view: View, property: Property<View, Int>, start: Any?, value: Any?): Animator {
            // Unparseable colours become transparent; ArgbEvaluator blends per channel so the ints
            // pass through in-between colours rather than unrelated ones.
            val begin = if (start != null) ResourceUtils.getColor(UniUtil.getString(start), Color.TRANSPARENT) else property.get(view)
            return ObjectAnimator.ofInt(view, property, begin, ResourceUtils.getColor(UniUtil.getString(value), Color.TRANSPARENT)).apply {
                setEvaluator(ArgbEvaluator())
            }
        }

        /** CSS timing function → interpolator. */
        fun interpolatorOf(timing: String?): TimeInterpolator {
            val name = timing?.trim() ?: "linear"
            if (name.startsWith("cubic-bezier")) {
                // E.g. cubic-bezier(0.1, 0.7, 1.0, 0.1) gives four control values; a part that is
                // not a number reads as 0, and any count other than four falls through to linear.
                val v = name.substringAfter('(').substringBefore(')').split(',').map { it.trim().toFloatOrNull() ?: 0f }
                if (v.size == 4) {
                    return PathInterpolator(v[0], v[1], v[2], v[3])
                }
            }
            // Named curves use the CSS control points; camelCase spellings are accepted too, and
            // unknown names run linearly.
            return when (name) {
                "ease" -> PathInterpolator(0.25f, 0.1f, 0.25f, 1f)
                "ease-in", "easeIn" -> PathInterpolator(0.42f, 0f, 1f, 1f)
                "ease-out", "easeOut" -> PathInterpolator(0f, 0f, 0.58f, 1f)
                "ease-in-out", "easeInOut" -> PathInterpolator(0.42f, 0f, 0.58f, 1f)
                else -> LinearInterpolator()
            }
        }

        /**
         * translate/scale/rotate functions of a CSS transform as values of
         * [TRANSFORM_PROPERTIES] (px, factors, degrees); percentages of translate use the view size.
         */
        fun parseTransform(view: View, css: String?): FloatArray {
            // Identity defaults, so a function missing from the string resets that property.
            val values = floatArrayOf(0f, 0f, 1f, 1f, 0f, 0f, 0f)
            if (css == null) {
                return values
            }
            // Each name(args) match overwrites its slots rather than composing: translateX(10px)
            // translateX(5px) ends at 5px, and names without a branch, such as skew, are skipped.
            Regex("(\\w+)\\(([^)]*)\\)").findAll(css).forEach { m ->
                val args = m.groupValues[2].split(',').map { it.trim() }
                fun length(i: Int, size: Int): Float {
                    val a = args.getOrNull(i) ?: return 0f
                    // Percentages are of the given view size: 50% of a 200px-wide view is 100px;
                    // other values go through value2px.
                    return if (a.endsWith("%")) (a.dropLast(1).toFloatOrNull() ?: 0f) * size / 100f else UniUtil.value2px(a)
                }
                fun number(i: Int): Float = args.getOrNull(i)?.toFloatOrNull() ?: 1f
                fun angle(i: Int): Float {
                    val a = args.getOrNull(i) ?: return 0f
                    return when {
                        a.endsWith("deg") -> a.dropLast(3).toFloatOrNull() ?: 0f
                        // Radians convert to degrees, e.g. 3.14159rad is about 180; a bare number
                        // is taken as degrees and other units read as 0.
                        a.endsWith("rad") -> Math.toDegrees((a.dropLast(3).toDoubleOrNull() ?: 0.0)).toFloat()
                        else -> a.toFloatOrNull() ?: 0f
                    }
                }
                when (m.groupValues[1]) {
                    "translate" -> {
                        values[0] = length(0, view.width)
                        values[1] = length(1, view.height)
                    }
                    "translateX" -> values[0] = length(0, view.width)
                    "translateY" -> values[1] = length(0, view.height)
                    "scale" -> {
                        values[2] = number(0)
                        // One argument scales both axes: scale(2) sets 2 and 2.
                        values[3] = if (args.size > 1) number(1) else values[2]
                    }
                    "scaleX" -> values[2] = number(0)
                    "scaleY" -> values[3] = number(0)
                    "rotate", "rotateZ" -> values[4] = angle(0)
                    "rotateX" -> values[5] = angle(0)
                    "rotateY" -> values[6] = angle(0)
                }
            }
            return values
        }

        /** Sets the view's transform properties from a CSS transform. */
        fun applyTransform(view: View, css: String?) {
            val values = parseTransform(view, css)
            TRANSFORM_PROPERTIES.forEachIndexed { i, property -> property.set(view, values[i]) }
        }
    }
}
