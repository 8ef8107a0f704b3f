/*
 * Payload with a mutable Float height and an Int duration, built on UTSObject.
 */
package io.dcloud.uniapp.runtime

import io.dcloud.uts.UTSObject

class InputKeyboardHeightChangeEventDetail(
    var height: Float,
    var duration: Int,
) : UTSObject() {}
