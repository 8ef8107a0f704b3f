/*
 * Pull-down-refresh error built on UniErrorImpl; the caller must always pass errCode.
 */
package io.dcloud.uniapp.framework.extapi

open class PullDownRefreshErrorImpl(errMsg: String = "", override var errCode: Number) :
    UniErrorImpl(errMsg), PullDownRefreshError {
}
