/*
 * Lets animators drive the top edge color of a view's border drawable as an Int. Views without a
 * border drawable read 0 and silently ignore writes.
 */
package io.dcloud.uniapp.ui.animation

import android.util.Property
import android.view.View
import io.dcloud.uniapp.dom.flexbox.FlexNodeStyle
import io.dcloud.uniapp.util.ViewUtils

class BorderTopColorProperty :
    Property<View, Int>(Int::class.java, "borderTopColor") {

    override fun get(view: View): Int {
        return ViewUtils.getBorderDrawable(view)?.getBorderColor(FlexNodeStyle.Edge.EDGE_TOP)
            ?: 0
    }

    override fun set(view: View, color: Int) {
        ViewUtils.getBorderDrawable(view)?.setBorderColor(FlexNodeStyle.Edge.EDGE_TOP, color)
    }
}
