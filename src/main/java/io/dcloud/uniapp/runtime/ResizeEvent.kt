/*
 * PageEvent subclass with an immutable deviceOrientation string and Size, both fixed at
 * construction.
 */
package io.dcloud.uniapp.runtime

class ResizeEvent(type: String, val deviceOrientation: String, val size: Size) :
    PageEvent(type) {}
