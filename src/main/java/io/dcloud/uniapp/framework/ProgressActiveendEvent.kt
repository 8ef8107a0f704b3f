/*
 * Builds an event of type "activeend" whose detail stores the given number in the field
 * curPercent.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.runtime.CustomEvent
import io.dcloud.uniapp.runtime.CustomEventOptions

open class ProgressActiveendEvent: CustomEvent<ProgressActiveendEventDetail> {
    constructor(value: Number): super("activeend", CustomEventOptions(/* detail */ ProgressActiveendEventDetail(value)))
}
