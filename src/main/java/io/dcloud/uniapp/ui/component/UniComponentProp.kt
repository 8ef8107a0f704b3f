package io.dcloud.uniapp.ui.component

/**
 * Marks a component method as the setter of the attribute [name].
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class UniComponentProp(val name: String)
