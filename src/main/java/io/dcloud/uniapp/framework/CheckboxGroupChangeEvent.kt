/*
 * Builds a "change" custom event whose detail wraps the checkbox group's selected string values.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.runtime.CustomEvent
import io.dcloud.uniapp.runtime.CustomEventOptions
import io.dcloud.uts.UTSArray

open class CheckboxGroupChangeEvent (
    value: UTSArray<String>
) : CustomEvent<CheckboxGroupChangeEventDetail>(
    "change",
    CustomEventOptions(
        CheckboxGroupChangeEventDetail(value)
    )
)
