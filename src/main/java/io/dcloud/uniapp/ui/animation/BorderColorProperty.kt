/*
 * Exposes the EDGE_ALL border color of a view's border drawable as an animatable Int. Without a
 * border drawable, reads return 0 and writes do nothing.
 */
package io.dcloud.uniapp.ui.animation

import android.util.Property
import android.view.View
import io.dcloud.uniapp.dom.flexbox.FlexNodeStyle
import io.dcloud.uniapp.util.ViewUtils

class BorderColorProperty : Property<View, Int>(Int::class.java, "borderColor") {

    override fun get(view: View): Int {
        return ViewUtils.getBorderDrawable(view)?.getBorderColor(FlexNodeStyle.Edge.EDGE_ALL) ?: 0
    }

    override fun set(view: View, color: Int) {
        ViewUtils.getBorderDrawable(view)?.setBorderColor(FlexNodeStyle.Edge.EDGE_ALL, color)
    }
}
