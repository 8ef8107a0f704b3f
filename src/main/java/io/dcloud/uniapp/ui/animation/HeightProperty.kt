/*
 * Animates a view's LayoutParams height through LayoutParamsProperty, which handles missing params
 * and relayout after each write.
 */
package io.dcloud.uniapp.ui.animation

import android.view.ViewGroup

class HeightProperty : LayoutParamsProperty() {

    override fun getProperty(layoutParams: ViewGroup.LayoutParams): Int {
        return layoutParams.height
    }

    override fun setProperty(layoutParams: ViewGroup.LayoutParams, expected: Int) {
        layoutParams.height = expected
    }

}
