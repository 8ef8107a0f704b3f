/*
 * Holds the direction string for an event sent when scrolling reaches the lower end.
 */
package io.dcloud.uniapp.runtime

class ScrollToLowerEventDetail (
    var direction: String
)
