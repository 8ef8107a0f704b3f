/*
 * Nested-scroll stop event that carries only an isTouch flag and no node.
 */
package io.dcloud.uniapp.runtime

class StopNestedScrollEvent(type: String, val isTouch: Boolean) : Event(type)
