package io.dcloud.uniapp.ui.component

import io.dcloud.uniapp.dom.flexbox.FlexNodeStyle
import io.dcloud.uniapp.runtime.INode
import kotlin.jvm.functions.Function2

/**
 * What a component reads from its node: stored attrs, styles and events, the frame and the box
 * edges. Layout values are px relative to the nearest rendered ancestor.
 */
interface IComponentData {
    val id: String
    val node: INode?
    val lazy: Boolean
    val layoutX: Float
    val layoutY: Float
    val layoutWidth: Float
    val layoutHeight: Float

    /**
     * The only way to set the four layout values.
     */
    fun setLayoutSize(x: Float, y: Float, w: Float, h: Float)

    fun getAttrsMap(): Map<String, Any?>

    fun getStylesMap(): Map<String, Any?>

    fun getEvents(): Set<String>

    /**
     * Padding and border are in px. Unset or NaN values read as 0.
     */
    fun getPadding(edge: FlexNodeStyle.Edge): Float

    fun getBorder(edge: FlexNodeStyle.Edge): Float

    fun startNestedScroll(id: String, isTouch: Boolean): Boolean

    fun nestedPreScroll(dx: Int, dy: Int, isTouch: Boolean, callback: Function2<in Int, in Int, Unit>)

    fun stopNestedScroll(isTouch: Boolean)
}
