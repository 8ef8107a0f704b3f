/*
 * Event subclass whose keyCode and keyType are fixed at construction.
 */
package io.dcloud.uniapp.runtime

class KeyEvent(type: String, val keyCode: Int, val keyType: String) :
    Event(type) {}
