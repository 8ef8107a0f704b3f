package io.dcloud.uniapp.runtime

/**
 * isShow reports whether the sticky view is shown.
 */
class ViewStickEvent(type: String, var isShow: Boolean) : Event(type)
