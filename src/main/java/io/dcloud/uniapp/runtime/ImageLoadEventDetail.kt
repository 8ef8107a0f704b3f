package io.dcloud.uniapp.runtime

/**
 * Size of the loaded image.
 */
class ImageLoadEventDetail(var width: Number, var height: Number)
