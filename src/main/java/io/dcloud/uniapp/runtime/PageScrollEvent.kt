/*
 * PageEvent subclass carrying an immutable Float scrollTop that is set at construction.
 */
package io.dcloud.uniapp.runtime

class PageScrollEvent(type: String, val scrollTop: Float) :
    PageEvent(type) {}
