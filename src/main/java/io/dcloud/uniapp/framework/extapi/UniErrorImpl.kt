/*
 * Open base error that passes subject, code and message to UniError's constructor. Its init block
 * then sets data and cause.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.UniError
import io.dcloud.uts.UTSError

open class UniErrorImpl(
    errMsg: String,
    errCode: Number = -1,
    data: Any? = null,
    cause: UTSError? = null,
    errSubject: String = "",
    ) : UniError(errSubject, errCode, errMsg) 
    {
    init {
        this.data = data;
        this.cause = cause;
    }
}
