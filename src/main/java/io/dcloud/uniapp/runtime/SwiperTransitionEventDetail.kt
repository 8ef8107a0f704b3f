/*
 * Holds two mutable float offsets that a swiper transition event reports.
 */
package io.dcloud.uniapp.runtime

class SwiperTransitionEventDetail(
    /**
     * 当前页面相对上一页面X轴偏移量
     */
    var dx: Float,
    /**
     * 当前页面相对上一页面Y轴偏移量
     */
    var dy: Float
)
