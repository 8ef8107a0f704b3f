package io.dcloud.uniapp.runtime

/**
 * Options of CustomEvent holding only the detail.
 */
open class CustomEventOptions<T>(open val detail: T)
