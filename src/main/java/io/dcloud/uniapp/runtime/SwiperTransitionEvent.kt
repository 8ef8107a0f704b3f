/*
 * An event of the given type that carries a replaceable SwiperTransitionEventDetail.
 */
package io.dcloud.uniapp.runtime

class SwiperTransitionEvent(type: String, var detail: SwiperTransitionEventDetail) : Event(type)
