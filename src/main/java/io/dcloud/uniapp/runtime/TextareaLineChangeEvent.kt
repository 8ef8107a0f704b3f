/*
 * An event of the given type that carries a replaceable TextareaLineChangeEventDetail.
 */
package io.dcloud.uniapp.runtime

class TextareaLineChangeEvent(type: String, var detail: TextareaLineChangeEventDetail) : Event(type)
