/*
 * An event of the given type that carries a replaceable SwiperAnimationFinishEventDetail.
 */
package io.dcloud.uniapp.runtime

class SwiperAnimationFinishEvent(type: String, var detail: SwiperAnimationFinishEventDetail) : Event(type)
