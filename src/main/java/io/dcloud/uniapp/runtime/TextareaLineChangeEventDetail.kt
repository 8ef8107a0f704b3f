/*
 * Holds the line count plus a height in rpx and a plain float height.
 */
package io.dcloud.uniapp.runtime

class TextareaLineChangeEventDetail(
    var lineCount: Int,
    var heightRpx: Float,
    var height: Float
)
