/*
 * PageEvent subclass holding an immutable text string next to its type.
 */
package io.dcloud.uniapp.runtime

class NavigationBarSearchInputEvent(type: String, val text: String) : PageEvent(type) {}
