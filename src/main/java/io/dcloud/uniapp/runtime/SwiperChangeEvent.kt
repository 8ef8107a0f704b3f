/*
 * An event of the given type that carries a replaceable SwiperChangeEventDetail.
 */
package io.dcloud.uniapp.runtime

class SwiperChangeEvent(type: String, var detail: SwiperChangeEventDetail) : Event(type)
