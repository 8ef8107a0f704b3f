package io.dcloud.uts

/**
 * Base of the script-facing data classes; JSON.stringify writes their fields as an object.
 */
open class UTSObject

/**
 * Marks a property that JSON (de)serialisation must keep non-null.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER)
annotation class JsonNotNull
