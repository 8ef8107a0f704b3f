/*
 * Declares what a sticky-header host provides: attaching a header view with size and offsets, and
 * adding or removing global layout listeners.
 */
package io.dcloud.uniapp.ui.view.list.sticky

import android.view.View
import android.view.ViewTreeObserver

/**
 * 粘性Header 与RecyclerView的交互桥梁
 */
interface IStickyHeaderHost {
    fun attachHeader(header: View, tag: Int,width: Int, height: Int, offsetX: Int, offsetY: Int);

    fun addOnLayoutListener(listener: ViewTreeObserver.OnGlobalLayoutListener);

    fun removeOnLayoutListener(listener: ViewTreeObserver.OnGlobalLayoutListener);
}
