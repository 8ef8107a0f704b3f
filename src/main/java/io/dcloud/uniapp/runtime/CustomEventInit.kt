/*
 * Holds a typed detail plus bubbling and cancelable flags, both false unless given, for
 * CustomEvent's init constructor.
 */
package io.dcloud.uniapp.runtime

open class CustomEventInit<T>(
	open val detail: T,
	open val bubbles: Boolean = false,
	open val cancelable: Boolean = false
) {
	
}
