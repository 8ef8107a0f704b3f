/*
 * Detail of FormSubmitEvent, holding the JSON object its constructor receives.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uts.UTSJSONObject

open class FormSubmitEventDetail {
    var value: UTSJSONObject
    constructor(value: UTSJSONObject) {
        this.value = value
    }
}
