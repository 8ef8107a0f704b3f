/*
 * An event of the given type that carries a replaceable TextareaFocusEventDetail.
 */
package io.dcloud.uniapp.runtime

class TextareaFocusEvent(type: String, var detail: TextareaFocusEventDetail) : Event(type)
