/*
 * Concrete tab bar error whose errCode defaults to 100. The init block copies errMsg, data, cause
 * and errSubject onto the inherited properties.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uts.UTSError

class SetTabBarErrorImpl(
    errMsg: String,
    errCode: Number = 100,
    data: Any? = null,
    cause: UTSError? = null,
    errSubject: String = "",
) : SetTabBarError() {
    override var errCode: Number = errCode;
    init {
        this.errMsg = errMsg
        this.data = data
        this.cause = cause
        this.errSubject = errSubject;
    }
}
