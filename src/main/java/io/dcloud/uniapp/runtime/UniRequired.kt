package io.dcloud.uniapp.runtime

/**
 * Marks a parameter that callers must pass.
 */
@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class UniRequired
