/*
 * Draws a slider natively and turns touch into values. SliderComponent builds the SliderView,
 * copies attributes onto its fields and, for each value the view reports, writes it into the
 * UniSliderElement before sending the event. The view stores an unrounded rawValue and derives the
 * shown value through UniSliderElement.normalize on every read, so range and step always apply.
 */
package io.dcloud.uniapp.framework

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.ui.component.BasicComponent
import io.dcloud.uniapp.ui.component.IComponentData
import io.dcloud.uniapp.util.ResourceUtils
import io.dcloud.uniapp.util.UniUtil

/**
 * slider: a [SliderView]. A drag dispatches "changing" while the value moves and "change" on
 * release, both as SliderChangeEvent; [setValue] moves it silently.
 */
class SliderComponent(proxy: PageProxy, componentData: IComponentData) : BasicComponent<SliderView>(proxy, componentData) {

    override fun initComponentHostView(context: Context): SliderView {
        return SliderView(context).also {
            it.onValue = { value, done -> onUserValue(value, done) }
        }
    }

    /**
     * Updates the element first, so its value already holds the dragged number when the event is
     * sent.
     */
    private fun onUserValue(value: Number, done: Boolean) {
        (componentData.node as? UniSliderElement)?.onUserValue(value)
        val type = if (done) "change" else "changing"
        sendEvent(type, SliderChangeEvent(value))
    }

    /** Moves the slider to [value] unless the user is dragging it. */
    fun setValue(value: Number) {
        val view = hostView ?: return
        // Ignored mid-drag so a value pushed from code cannot pull the block from under the
        // finger.
        if (!view.dragging) {
            view.rawValue = value.toDouble()
            view.invalidate()
        }
    }

    override fun setAttrProperty(key: String?, value: Any?): Boolean {
        // Without a host view nothing is applied and false is returned. Unreadable values fall
        // back to min 0, max 100, step 1.
        val view = hostView ?: return false
        when (key) {
            "value" -> setValue(UniUtil.getFloat(value, 0f))
            "min" -> view.min = UniUtil.getFloat(value, 0f).toDouble()
            "max" -> view.max = UniUtil.getFloat(value, 100f).toDouble()
            "step" -> view.step = UniUtil.getFloat(value, 1f).toDouble()
            "blockSize" -> view.blockSize = UniUtil.value2px(value, UniUtil.value2px(UniSliderElement.DEFAULT_BLOCK_SIZE))
            "showValue" -> view.showValue = UniUtil.getBoolean(value, false)
            "disabled" -> view.disabled = UniUtil.getBoolean(value, false)
            "activeColor" -> view.activeColor = ResourceUtils.getColor(UniUtil.getString(value), SliderView.ACTIVE_COLOR)
            "backgroundColor" -> view.trackColor = ResourceUtils.getColor(UniUtil.getString(value), SliderView.TRACK_COLOR)
            "blockColor" -> view.blockColor = ResourceUtils.getColor(UniUtil.getString(value), Color.WHITE)
            else -> return super.setAttrProperty(key, value)
        }
        view.invalidate()
        return true
    }
}

/**
 * Draws the track, its filled part up to the value, the round block and, with showValue, the
 * number on the right. Follows a finger from down to up.
 */
class SliderView(context: Context) : View(context) {
    var min = 0.0
    var max = 100.0
    var step = 1.0
    /**
     * The position as set by the finger or by code, before clamping and step rounding.
     */
    var rawValue = 0.0
    var blockSize = UniUtil.value2px(UniSliderElement.DEFAULT_BLOCK_SIZE)
    var showValue = false
    var disabled = false
    var activeColor = ACTIVE_COLOR
    var trackColor = TRACK_COLOR
    var blockColor = Color.WHITE
    var dragging = false
        private set

    /** (value, released) for each value the user moves to, and for the release. */
    var onValue: ((Number, Boolean) -> Unit)? = null

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = UniUtil.value2px(14)
        color = VALUE_COLOR
    }

    /**
     * E.g. rawValue 31.6 with min 0, max 100 and step 10 reads as 30.
     */
    val value: Double
        get() = UniSliderElement.normalize(rawValue, min, max, step)

    /**
     * Inset by half the block so the block stays inside the view at min.
     */
    private val trackLeft: Float
        get() = blockSize / 2

    private val trackRight: Float
        get() {
            // Reserves the width of the max label plus an 8 gap, so the track length does not vary
            // with the current value.
            val valueWidth = if (showValue) textPaint.measureText(label(max)) + UniUtil.value2px(8) else 0f
            return width - blockSize / 2 - valueWidth
        }

    private fun label(v: Double) = UniSliderElement.toNumber(v).toString()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cy = height / 2f
        val left = trackLeft
        val right = trackRight
        // When max is not above min the block stays at the left end.
        val ratio = if (max > min) ((value - min) / (max - min)).toFloat() else 0f
        val x = left + (right - left) * ratio
        paint.strokeWidth = UniUtil.value2px(2)
        paint.style = Paint.Style.STROKE
        paint.color = trackColor
        canvas.drawLine(left, cy, right, cy, paint)
        paint.color = activeColor
        canvas.drawLine(left, cy, x, cy, paint)
        paint.style = Paint.Style.FILL
        paint.color = BLOCK_BORDER_COLOR
        canvas.drawCircle(x, cy, blockSize / 2, paint)
        paint.color = blockColor
        canvas.drawCircle(x, cy, blockSize / 2 - UniUtil.value2px(1), paint)
        if (showValue) {
            // Centres the text vertically: with ascent -13 and descent 3 the baseline is cy + 5.
            val baseline = cy - (textPaint.ascent() + textPaint.descent()) / 2
            canvas.drawText(label(value), right + blockSize / 2 + UniUtil.value2px(8), baseline, textPaint)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A disabled slider consumes nothing, so its touches pass on.
        if (disabled) {
            return false
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps a scrolling parent from taking over the drag; the block also jumps to
                // where the finger came down.
                parent?.requestDisallowInterceptTouchEvent(true)
                dragging = true
                moveTo(event.x)
            }
            MotionEvent.ACTION_MOVE -> if (dragging) moveTo(event.x)
            // Cancel counts as a release: the last position is kept and the release is reported
            // even if the value did not move.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragging) {
                moveTo(event.x)
                dragging = false
                onValue?.invoke(UniSliderElement.toNumber(value), true)
            }
        }
        return true
    }

    private fun moveTo(x: Float) {
        val left = trackLeft
        val right = trackRight
        // E.g. left 14, right 286 and x 100 give ratio 86/272 ≈ 0.316, so rawValue becomes 31.6 in
        // a 0–100 range.
        val ratio = if (right > left) ((x - left) / (right - left)).coerceIn(0f, 1f) else 0f
        val old = value
        rawValue = min + (max - min) * ratio
        // Compares normalised values, so moves within one step neither redraw nor report.
        if (value != old) {
            invalidate()
            onValue?.invoke(UniSliderElement.toNumber(value), false)
        }
    }

    companion object {
        val ACTIVE_COLOR = Color.parseColor("#007aff")
        val TRACK_COLOR = Color.parseColor("#e9e9e9")
        val BLOCK_BORDER_COLOR = Color.parseColor("#e0e0e0")
        val VALUE_COLOR = Color.parseColor("#888888")
    }
}
