/*
 * Holds a switch's new on/off state for its change event.
 */
package io.dcloud.uniapp.framework

open class SwitchChangeEventDetail(var value: Boolean)
