/*
 * Holds an integer current value and a source string for a swiper change.
 */
package io.dcloud.uniapp.runtime

class SwiperChangeEventDetail(
    var current: Int,
    var source: String
)
