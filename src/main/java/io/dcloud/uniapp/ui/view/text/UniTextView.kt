/*
 * Draws a prebuilt text layout and routes touches on it. onDraw shifts the canvas by the content
 * offset before drawing, and onTouchEvent maps the touch point back through the same offset to a
 * character, so the touch span there can take the event.
 */
package io.dcloud.uniapp.ui.view.text

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.text.Layout
import android.text.Spanned
import android.view.MotionEvent
import android.view.View
import io.dcloud.uniapp.ui.view.text.span.TextTouchSpan

/**
 * Draws a text node's prepared [Layout] at the content offset (padding + border), and offers
 * touches on a span to its [TextTouchSpan].
 */
class UniTextView(context: Context) : View(context) {
    var textLayout: Layout? = null
        set(value) {
            field = value
            // Only redraws; no new measure is requested here.
            invalidate()
        }
    var contentLeft = 0f
    var contentTop = 0f

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val layout = textLayout ?: return
        canvas.save()
        canvas.translate(contentLeft, contentTop)
        layout.draw(canvas)
        canvas.restore()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val layout = textLayout
        val text = layout?.text
        if (layout != null && text is Spanned) {
            // Points above or below the text map to the first or last line, so touches at the
            // edges still find a span.
            val line = layout.getLineForVertical((event.y - contentTop).toInt())
            val offset = layout.getOffsetForHorizontal(line, event.x - contentLeft)
            // When spans overlap at the offset, the last one returned gets the touch.
            val span = text.getSpans(offset, offset, TextTouchSpan::class.java).lastOrNull()
            if (span != null && span.handleTouchEvent(this, event)) {
                return true
            }
        }
        // Falls back to the default handling when no span takes the event.
        return super.onTouchEvent(event)
    }
}
