package io.dcloud.uniapp.runtime

/**
 * Window size carried by ResizeEvent.
 */
class Size(val windowWidth: Number, val windowHeight: Number)
