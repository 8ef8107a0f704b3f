/*
 * Builds a form submit event named "change" that wraps the given JSON object as its detail value.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.runtime.CustomEvent
import io.dcloud.uniapp.runtime.CustomEventOptions
import io.dcloud.uts.UTSJSONObject

open class FormSubmitEvent: CustomEvent<FormSubmitEventDetail> {
    constructor(value: UTSJSONObject): super("change", CustomEventOptions(/* detail */ FormSubmitEventDetail(value)))
}
