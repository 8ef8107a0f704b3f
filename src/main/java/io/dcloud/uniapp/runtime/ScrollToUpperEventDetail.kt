/*
 * Holds the direction string for an event sent when scrolling reaches the upper end.
 */
package io.dcloud.uniapp.runtime

class ScrollToUpperEventDetail (
    var direction: String
)
