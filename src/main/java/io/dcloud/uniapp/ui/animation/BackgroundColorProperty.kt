/*
 * Lets an Android property animator read and write a view's background color as an Int. Both get
 * and set prefer the view's border drawable and fall back to a plain ColorDrawable background, so
 * the value follows whichever drawable paints the background.
 */
package io.dcloud.uniapp.ui.animation

import android.graphics.drawable.ColorDrawable
import android.util.Property
import android.view.View
import io.dcloud.uniapp.util.ViewUtils

class BackgroundColorProperty : Property<View, Int>(
    Int::class.java,
    UniAnimationBean.Style.BACKGROUND_COLOR
) {
    companion object {
        private const val TAG = "BackgroundColorAnimation"
    }

    override fun get(view: View): Int {
        val gdBorderBg = ViewUtils.getBorderDrawable(view)
        return if (gdBorderBg != null) {
            gdBorderBg.color
        } else {
            if (view.background is ColorDrawable) {
                (view.background as ColorDrawable).color
            } else {
                // Any other background kind reads as 0, which is fully transparent.
                0
            }
        }
    }

    override fun set(view: View, color: Int) {
        val gdBorderBg = ViewUtils.getBorderDrawable(view)
        if (gdBorderBg != null) {
            gdBorderBg.color = color
        } else {
            // Other background kinds are left untouched, so the write has no effect.
            if (view.background is ColorDrawable) {
                (view.background as ColorDrawable).color = color
            }
        }
    }
}
