/*
 * An event of the given type that carries a replaceable ScrollToUpperEventDetail.
 */
package io.dcloud.uniapp.runtime

class ScrollToUpperEvent(type: String, var detail: ScrollToUpperEventDetail) : Event(type)
