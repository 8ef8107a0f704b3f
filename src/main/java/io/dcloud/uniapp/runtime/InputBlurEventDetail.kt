/*
 * Blur payload holding one mutable value string, built on UTSObject.
 */
package io.dcloud.uniapp.runtime

import io.dcloud.uts.UTSObject

class InputBlurEventDetail(
    var value: String,
) :
    UTSObject() {}
