/*
 * Base for Int properties kept in a view's LayoutParams. Subclasses pick the field, and views
 * without params read 0 and ignore writes.
 */
package io.dcloud.uniapp.ui.animation

import android.util.Property
import android.view.View
import android.view.ViewGroup

abstract class LayoutParamsProperty :
    Property<View, Int>(Int::class.java, "layoutParams") {
    override fun get(view: View): Int {
        val layoutParams = view.layoutParams
        return if (layoutParams != null) getProperty(layoutParams) else 0
    }

    override fun set(view: View, expected: Int) {
        val layoutParams = view.layoutParams
        if (layoutParams != null) {
            setProperty(layoutParams, expected)
            // Editing the params in place does not re-measure the view; requestLayout makes the
            // new value show.
            view.requestLayout()
        }
    }

    protected abstract fun getProperty(layoutParams: ViewGroup.LayoutParams): Int

    protected abstract fun setProperty(layoutParams: ViewGroup.LayoutParams, expected: Int)
}
