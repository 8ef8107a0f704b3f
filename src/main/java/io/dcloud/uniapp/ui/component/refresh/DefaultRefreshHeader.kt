/*
 * Centres an indeterminate spinner of value2px(24) in a header value2px(45) tall. Any style other
 * than "white" gives a black spinner.
 */
package io.dcloud.uniapp.ui.component.refresh

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar
import io.dcloud.uniapp.ui.component.BasicScrollContaierComponent
import io.dcloud.uniapp.ui.view.refresh.core.BaseSmartRefreshHeader
import io.dcloud.uniapp.util.UniUtil

/**
 * The built-in refresher: a spinner, black or white by style, that turns with the pull.
 */
class DefaultRefreshHeader(context: Context, style: String, component: BasicScrollContaierComponent<*>) :
    BaseSmartRefreshHeader(context, component) {
    private val spinner = ProgressBar(context).apply {
        isIndeterminate = true
        indeterminateTintList = ColorStateList.valueOf(if (style == "white") Color.WHITE else Color.BLACK)
    }

    init {
        val size = UniUtil.value2px(24).toInt()
        addView(spinner, FrameLayout.LayoutParams(size, size, Gravity.CENTER))
    }

    override fun getHeaderHeight(): Int = UniUtil.value2px(45).toInt()

    override fun onPulling(offset: Float) {
        // The rotation in degrees equals the pull offset, so the spinner turns one degree per unit
        // of offset, and the base class still receives the offset afterwards.
        spinner.rotation = offset
        super.onPulling(offset)
    }
}
