/*
 * Builds a radio-group event named "change" whose detail carries the given string value.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.runtime.CustomEvent
import io.dcloud.uniapp.runtime.CustomEventOptions

open class RadioGroupChangeEvent: CustomEvent<RadioGroupChangeEventDetail> {
    constructor(value: String): super("change", CustomEventOptions(/* detail */ RadioGroupChangeEventDetail(value)))
}
