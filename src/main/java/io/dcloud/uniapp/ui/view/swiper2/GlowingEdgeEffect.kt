/*
 * Drops any edge pull whose delta is 0.05 or less and passes larger pulls to the standard
 * EdgeEffect glow, so small drags show no overscroll.
 */
package io.dcloud.uniapp.ui.view.swiper2

import android.content.Context
import android.widget.EdgeEffect

/**
 * 忽略过小的拉动，降低边界效果的灵敏度
 */
class GlowingEdgeEffect(context: Context) : EdgeEffect(context) {
    override fun onPull(deltaDistance: Float, displacement: Float) {
        //阈值，越接近0边界感越敏感，太小的话无拉动间又会弹回去也会影响用户体验
        if (deltaDistance > 0.05f){
            super.onPull(deltaDistance, displacement)
        }
    }
}
