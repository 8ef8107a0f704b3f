package io.dcloud.uniapp.runtime

/**
 * Tap on a navigation bar button; index is the button's position.
 */
class NavigationBarButtonTapEvent(type: String, val index: Number) : PageEvent(type)
