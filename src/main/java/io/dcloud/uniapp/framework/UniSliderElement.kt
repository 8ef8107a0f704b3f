package io.dcloud.uniapp.framework

import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.dom.node.UniFormControlElement
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.util.UniUtil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong

/**
 * The slider node. Its attributes go to the SliderComponent; setting [value] from code moves the
 * native slider without firing change or changing.
 */
open class UniSliderElement(data: INodeData, pageNode: PageNode) : UniFormControlElement<Number>(data, pageNode) {
    private var minValue = 0.0
    private var maxValue = 100.0
    private var stepValue = 1.0

    /** Last value set by code, attribute or drag, before clamping. */
    @Volatile
    private var rawValue: Number = 0

    /**
     * Gives the node its default height before any blockSize attribute is seen.
     */
    init {
        updateSliderHeight(DEFAULT_BLOCK_SIZE)
    }

    override var value: Number
        get() = toNumber(normalize(rawValue.toDouble(), minValue, maxValue, stepValue))
        set(newValue) {
            // Stored at once, so reading value right after a set returns it before the UI queue
            // has moved the view.
            rawValue = newValue
            UniSDKEngine.queueManager.runOnUIQueue {
                (getComponent() as? SliderComponent)?.setValue(newValue)
            }
        }

    /** The user dragged the slider to [newValue]. */
    internal fun onUserValue(newValue: Number) {
        // Only the node is updated here; the view already shows this value.
        rawValue = newValue
    }

    override fun reset() {
        // Goes back to the value attribute, or to min when there is none, and moves the view.
        value = UniUtil.getFloat(getAnyAttribute("value"), minValue.toFloat())
    }

    override fun checkChildrenTag(name: String): Boolean {
        return false
    }

    override fun setAttrProp(key: String, value: Any?, componentProps: MutableMap<String, Any?>?): Boolean {
        when (key) {
            "value" -> rawValue = UniUtil.getFloat(value, 0f)
            "min" -> minValue = UniUtil.getFloat(value, 0f).toDouble()
            "max" -> maxValue = UniUtil.getFloat(value, 100f).toDouble()
            "step" -> stepValue = UniUtil.getFloat(value, 1f).toDouble()
            "blockSize" -> updateSliderHeight(UniUtil.getFloat(value, DEFAULT_BLOCK_SIZE))
            "showValue", "disabled", "activeColor", "backgroundColor", "blockColor", "activeBackgroundColor", "foreColor" -> {}
            else -> return super.setAttrProp(key, value, componentProps)
        }
        // Slider keys also go into the component props, so the component receives them through
        // setAttrProperty.
        componentProps?.set(key, value)
        return true
    }

    /** Without a height in its style the slider is as tall as its block plus a margin (dp). */
    private fun updateSliderHeight(blockSize: Float) {
        if (!style.getStyleMap().containsKey("height")) {
            // The extra 8 leaves room around the block. A height set in the style always wins.
            updateProps("height", blockSize + 8, null)
            markUpdated()
        }
    }

    companion object {
        const val DEFAULT_BLOCK_SIZE = 28f

        /** Clamps [v] into [min, max] on the step grid that starts at min. */
        fun normalize(v: Double, min: Double, max: Double, step: Double): Double {
            // Rounds to the nearest step from min, then clamps. Example: min 0, max 10, step 3, v
            // 11 gives 11/3 ≈ 3.67, which rounds to 4, giving 12, then 10. A step of 0 or less
            // only clamps.
            val stepped = if (step > 0) min + ((v - min) / step).roundToLong() * step else v
            return max(min, min(max, stepped))
        }

        /** An Int when the value is whole, else the Double. */
        fun toNumber(v: Double): Number = if (v == floor(v) && v >= Int.MIN_VALUE && v <= Int.MAX_VALUE) v.toInt() else v
    }
}
