/*
 * Detail of ProgressActiveendEvent, where the constructor's value argument becomes curPercent.
 */
package io.dcloud.uniapp.framework

open class ProgressActiveendEventDetail {
    var curPercent: Number
    constructor(value: Number) {
        this.curPercent = value
    }
}
