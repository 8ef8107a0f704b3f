package io.dcloud.uniapp.util

import io.dcloud.uniapp.runtime.KeyEvent
import io.dcloud.uniapp.runtime.PageEvent

/**
 * Builds the event objects that the app frame dispatches.
 */
object EventDataHelper {

    fun getPageEventData(type: String): PageEvent {
        return PageEvent(type)
    }

    /** The key type is the event name without "on", lower case: "onKeyDown" gives "keydown". */
    fun getKeyEventData(type: String, keyCode: Int): KeyEvent {
        // Without the "on" prefix the name is only lower-cased: "KeyUp" gives "keyup".
        return KeyEvent(type, keyCode, type.removePrefix("on").lowercase())
    }
}
