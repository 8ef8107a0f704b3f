/*
 * Mutable holder for the string values a checkbox group change event carries.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uts.UTSArray

open class CheckboxGroupChangeEventDetail (
    open var value: UTSArray<String>
)
