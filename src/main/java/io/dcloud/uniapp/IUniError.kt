package io.dcloud.uniapp

/**
 * The error contract of the extended APIs.
 */
interface IUniError {
    /**
     * A Number rather than an Int, so any numeric kind can be set.
     */
    var errCode: Number
}
