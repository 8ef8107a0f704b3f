/*
 * Builds a form reset event named "change" whose detail is an empty FormResetEventDetail.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.runtime.CustomEvent
import io.dcloud.uniapp.runtime.CustomEventOptions

open class FormResetEvent: CustomEvent<FormResetEventDetail> {
    constructor(): super("change", CustomEventOptions(/* detail */ FormResetEventDetail()))
}
