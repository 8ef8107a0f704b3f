/*
 * Focus payload of a Float height and a value string, built on UTSObject.
 */
package io.dcloud.uniapp.runtime

import io.dcloud.uts.UTSObject

class InputFocusEventDetail(
    var height: Float,
    var value: String,
) :
    UTSObject() {}
