/*
 * Concrete success result whose errMsg defaults to an empty string and stays mutable.
 */
package io.dcloud.uniapp.framework.extapi

open class AsyncApiSuccessResultImpl(override var errMsg: String = "") : AsyncApiSuccessResult {
}
