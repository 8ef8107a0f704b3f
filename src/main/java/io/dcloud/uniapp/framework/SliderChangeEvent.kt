/*
 * Builds a slider event named "change" whose detail carries the given numeric value.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.runtime.CustomEvent
import io.dcloud.uniapp.runtime.CustomEventOptions

open class SliderChangeEvent: CustomEvent<SliderChangeEventDetail> {
    constructor(value: Number): super("change", CustomEventOptions(/* detail */ SliderChangeEventDetail(value)))
}
