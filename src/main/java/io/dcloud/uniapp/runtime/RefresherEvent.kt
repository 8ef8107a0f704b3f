/*
 * Event subclass whose RefresherEventDetail payload is read-only after construction.
 */
package io.dcloud.uniapp.runtime

class RefresherEvent(type: String, val detail: RefresherEventDetail) : Event(type) {}
