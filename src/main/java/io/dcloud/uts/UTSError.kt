package io.dcloud.uts

/**
 * The script-facing error type; UniError builds on it.
 */
open class UTSError(message: String = "") : Exception(message)
