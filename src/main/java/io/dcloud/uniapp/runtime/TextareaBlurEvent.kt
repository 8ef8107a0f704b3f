/*
 * An event of the given type that carries a replaceable TextareaBlurEventDetail.
 */
package io.dcloud.uniapp.runtime

class TextareaBlurEvent(type: String, var detail: TextareaBlurEventDetail) : Event(type)
