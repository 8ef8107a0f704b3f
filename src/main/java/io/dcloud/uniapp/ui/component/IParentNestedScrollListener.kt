package io.dcloud.uniapp.ui.component

import android.view.View
import kotlin.jvm.functions.Function2

/**
 * Receives the nested scroll of an inner scroller that turned on customNestedScroll.
 * type == ViewCompat.TYPE_TOUCH means a finger drag, anything else a fling.
 */
interface IParentNestedScrollListener {
    /**
     * Returning true accepts the nested scroll for this gesture.
     */
    fun onStartNestedScroll(child: View, target: View, type: Int, nestedScrollAxes: Int): Boolean

    fun onNestedPreScroll(target: View, dx: Int, dy: Int, type: Int, callback: Function2<in Int, in Int, Unit>)

    /**
     * type tells whether the touch phase or the fling phase stopped.
     */
    fun onStopNestedScroll(target: View, type: Int)
}
