package io.dcloud.uniapp.ui.view.refresh.wrapper

import android.content.Context
import android.view.View
import io.dcloud.uniapp.ui.component.IParentNestedScrollListener
import io.dcloud.uniapp.ui.view.refresh.core.BaseSmartSwipeLayout

/**
 * Host view of scroll-view and list-view: the pull-to-refresh layout around the scrolling view.
 */
class BounceSmartScrollerView(context: Context, inner: View, listener: IParentNestedScrollListener?) :
    BaseSmartSwipeLayout(context, listener) {
    init {
        // The scrolling view goes in at construction, before any header is attached.
        setContent(inner)
    }

    /** The scrolling view inside (an IScrollerView or a list). */
    val innerView: View?
        get() = contentView
}
