/*
 * Callback for transition offsets and the end of an animation.
 */
package io.dcloud.uniapp.ui.view.swiper2

interface Swiper2TransitionListener  {
    fun onTransition(dx: Float, dy: Float)
    fun onAnimFinish(current: Int, source:String?)
}
