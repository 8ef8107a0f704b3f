/*
 * Nested-scroll start event that carries the node and an isTouch flag.
 */
package io.dcloud.uniapp.runtime

class StartNestedScrollEvent(type: String, val node: INode, val isTouch: Boolean) : Event(type)
