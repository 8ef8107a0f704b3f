package io.dcloud.uniapp.runtime

/**
 * A form field: its name, its value, and reset to the initial value.
 */
interface UniFormControl<T> {
    var name: String
    var value: T
    /**
     * Puts the value back to its initial state.
     */
    fun reset()
}
