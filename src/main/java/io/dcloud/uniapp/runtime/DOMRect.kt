package io.dcloud.uniapp.runtime

/**
 * A box as left/top/width/height. The properties also keep the Java getter names
 * (getLeft, getTop, getWidth, getHeight) callable from Kotlin through the get funs.
 */
class DOMRect(left: Float = 0f, top: Float = 0f, width: Float = 0f, height: Float = 0f) {
    /**
     * JvmName keeps the property accessors from clashing on the JVM with the explicit getLeft and
     * the other get funs below.
     */
    @get:JvmName("leftProp") @set:JvmName("leftProp")
    var left: Float = left
    @get:JvmName("topProp") @set:JvmName("topProp")
    var top: Float = top
    @get:JvmName("widthProp") @set:JvmName("widthProp")
    var width: Float = width
    @get:JvmName("heightProp") @set:JvmName("heightProp")
    var height: Float = height

    fun getLeft(): Float = left
    fun getTop(): Float = top
    fun getWidth(): Float = width
    fun getHeight(): Float = height
}
