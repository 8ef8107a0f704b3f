/*
 * Holds an integer current value and a source string for a finished swiper animation.
 */
package io.dcloud.uniapp.runtime

class SwiperAnimationFinishEventDetail(
    var current: Int,
    var source: String
)
