/*
 * Font-load error whose errCode defaults to 4 and whose other fields come from the constructor.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uts.UTSError

open class LoadFontFaceErrorImpl(
    errMsg: String,
    override var errCode: Number = 4,
    data: Any? = null,
    cause: UTSError? = null,
    errSubject: String = ""
) : LoadFontFaceError() {
    /**
     * The superclass is built with no arguments, so its fields are assigned here afterwards.
     */
    init {
        this.errMsg = errMsg
        this.data = data
        this.cause = cause
        this.errSubject = errSubject
    }
}
