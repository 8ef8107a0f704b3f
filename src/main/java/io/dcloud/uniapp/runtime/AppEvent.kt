/*
 * Event subclass for app-level events, adding nothing beyond the event type.
 */
package io.dcloud.uniapp.runtime

open class AppEvent(type:String): Event(type) {
}
