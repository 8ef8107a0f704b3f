/*
 * Detail of SliderChangeEvent, where value starts at 0 and the constructor then overwrites it.
 */
package io.dcloud.uniapp.framework

open class SliderChangeEventDetail {
    var value: Number = 0
    constructor(value: Number) {
        this.value = value
    }
}
