/*
 * Draws a shadow behind the text in its range, using the given offset, blur radius and color.
 */
package io.dcloud.uniapp.ui.view.text.span

import android.text.TextPaint
import android.text.style.CharacterStyle

class TextShadowSpan(var dx: Float, var dy: Float, var radius: Float, var color: Int) : CharacterStyle() {

    override fun updateDrawState(tp: TextPaint?) {
        tp?.setShadowLayer(this.radius, this.dx, this.dy, this.color)

    }


}
