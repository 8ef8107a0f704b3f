/*
 * Open Event subclass that adds nothing; NavigationBarSearchInputEvent, PageScrollEvent and
 * ResizeEvent extend it.
 */
package io.dcloud.uniapp.runtime

open class PageEvent(type: String) : Event(type) {}
