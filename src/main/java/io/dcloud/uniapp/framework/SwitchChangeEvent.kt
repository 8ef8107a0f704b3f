/*
 * Builds a switch event named "change" that passes the Boolean to SwitchChangeEventDetail as its
 * detail.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.runtime.CustomEvent
import io.dcloud.uniapp.runtime.CustomEventOptions

open class SwitchChangeEvent: CustomEvent<SwitchChangeEventDetail> {
    constructor(value: Boolean): super("change", CustomEventOptions(/* detail */ SwitchChangeEventDetail(value)))
}
