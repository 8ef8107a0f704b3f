/*
 * Detail of RadioGroupChangeEvent, holding the string passed to its constructor.
 */
package io.dcloud.uniapp.framework

open class RadioGroupChangeEventDetail {
    var value: String
    constructor(value: String) {
        this.value = value
    }
}
