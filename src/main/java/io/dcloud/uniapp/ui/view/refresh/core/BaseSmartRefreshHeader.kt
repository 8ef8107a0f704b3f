package io.dcloud.uniapp.ui.view.refresh.core

import android.content.Context
import android.widget.FrameLayout
import io.dcloud.uniapp.runtime.RefresherEvent
import io.dcloud.uniapp.runtime.RefresherEventDetail
import io.dcloud.uniapp.ui.component.BasicScrollContaierComponent
import io.dcloud.uniapp.util.UniUtil

/**
 * The view shown above the content while it is pulled down. It keeps the refresher-triggered state
 * and reports refresherpulling, refresherrefresh, refresherrestore and refresherabort (dy in dp).
 */
abstract class BaseSmartRefreshHeader(context: Context, protected val component: BasicScrollContaierComponent<*>) : FrameLayout(context) {
    /**
     * Set by onRefresh and cleared by onRestore. setRefresherTriggered lets the owner force it.
     */
    private var refresherTriggered = false

    /** The layout this header is attached to. */
    internal var swipeLayout: BaseSmartSwipeLayout? = null

    /**
     * True while a swipe layout holds this header.
     */
    fun isAttach(): Boolean = swipeLayout != null

    fun getRefresherTriggered(): Boolean = refresherTriggered

    fun setRefresherTriggered(triggered: Boolean) {
        refresherTriggered = triggered
    }

    /** Height of the header when fully shown, px. */
    abstract fun getHeaderHeight(): Int

    open fun onPulling(offset: Float) {
        send("refresherpulling", offset)
    }

    /** The user released past the threshold. */
    open fun onRefresh(offset: Float) {
        refresherTriggered = true
        send("refresherrefresh", offset)
    }

    /** Back at rest after a refresh. */
    open fun onRestore() {
        refresherTriggered = false
        // Restore always reports a dy of 0.
        send("refresherrestore", 0f)
    }

    /** Released before the threshold. */
    open fun onAbort(offset: Float) {
        send("refresherabort", offset)
    }

    private fun send(type: String, offset: Float) {
        // The offset arrives in px and is sent in dp.
        component.sendEvent(type, RefresherEvent(type, RefresherEventDetail(UniUtil.px2dip(offset))))
    }
}
