/*
 * Turns a keyframe list and options into a UniTransformAnimation on a DOM node's component and
 * forwards start, cancel and finish to it. Only the first keyframe is used, and the completion and
 * cancellation callbacks send finish and cancel events that target the node.
 */
package io.dcloud.uniapp.ui.animation

import io.dcloud.uniapp.dom.node.DomNode
import io.dcloud.uniapp.runtime.Event
import io.dcloud.uniapp.ui.component.BasicComponent
import org.json.JSONObject

class UniAnimation(keyframes:List<Map<String,Any?>>, val options: Any, val node: DomNode):IAnimation{
    /**
     * An empty list or an empty first keyframe leaves animation null, so every control call does
     * nothing.
     */
    private val canExecAnimation = keyframes.isNotEmpty() && keyframes[0].isNotEmpty()
    private var animation: UniTransformAnimation? = null
    /**
     * Options may be a bare number, taken as the duration, or a map. A bare 300 gives duration
     * 300, delay 0 and easing linear, and missing map keys use those same defaults.
     */
    private var duration: Number = if (options is Number) options else if (options is Map<*, *>) {
        options["duration"] as? Number ?: 0
    } else {
        0
    }
    private var delay = if (options is Map<*, *>) { (options["delay"] as? Number)?.toInt() ?: 0 } else {
        0
    }
    private var ease = if (options is Map<*, *>) {options["easing"] as? String ?: "linear"} else {
        "linear"
    }

    init {
        // A negative duration is clamped to 0.
        if (duration.toInt() < 0) {
            duration = 0
        }

        if (canExecAnimation) {
            val keyframe = keyframes[0]
            val jsonParam = JSONObject()
            jsonParam.put("styles",JSONObject(keyframe))
            jsonParam.put("duration",duration)
            jsonParam.put("timingFunction",ease)
            jsonParam.put("delay",delay)

            animation = UniTransformAnimation(node.id, jsonParam.toString(), node.getComponent() as BasicComponent<*>) {
                val event = Event("finish")
                event.target = node
                event.currentTarget = node
                (node.getComponent() as BasicComponent<*>?)?.sendEvent("finish",event)
            }
        }
    }


    override fun cancel() {

        animation?.cancelAnimator {

            val cancelEvent = Event("cancel")
            cancelEvent.target = node
            cancelEvent.currentTarget = node
            node.getComponent()?.sendEvent("cancel",cancelEvent)
        }
    }

    override fun start() {

        animation?.startAnimation()
    }

    override fun finish() {
        animation?.finishAnimator()
    }

}
