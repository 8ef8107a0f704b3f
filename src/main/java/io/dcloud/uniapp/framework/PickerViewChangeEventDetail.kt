/*
 * Detail of PickerViewChangeEvent, holding the number array given to its constructor.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uts.UTSArray

open class PickerViewChangeEventDetail {
    var value: UTSArray<Number>
    constructor(value: UTSArray<Number>) {
        this.value = value
    }
}
