/*
 * Builds a picker-view event named "change" whose detail carries the array of numbers passed to
 * the constructor.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.runtime.CustomEvent
import io.dcloud.uniapp.runtime.CustomEventOptions
import io.dcloud.uts.UTSArray

open class PickerViewChangeEvent: CustomEvent<PickerViewChangeEventDetail> {
    constructor(value: UTSArray<Number>): super("change", CustomEventOptions(/* detail */ PickerViewChangeEventDetail(value)))
}
