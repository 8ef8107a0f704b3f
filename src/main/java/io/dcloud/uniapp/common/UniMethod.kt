package io.dcloud.uniapp.common

/**
 * Marks a component method that pages may call by name. The alias "_" means the method's own name.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class UniMethod(val alias: String = "_", val uiThread: Boolean = true)
