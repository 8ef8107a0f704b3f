package io.dcloud.uniapp

import io.dcloud.uts.UTSError

/**
 * An API error: which API failed (errSubject), its code and message, and optional data and cause.
 * The exception message is errMsg, also when a subclass sets it after construction.
 */
open class UniError(errSubject: String = "", errCode: Number = 0, errMsg: String = "") : UTSError(), IUniError {
    /**
     * The constructor values only seed these open properties; a subclass may override any of them.
     */
    open var errSubject: String = errSubject
    override var errCode: Number = errCode
    open var errMsg: String = errMsg
    open var data: Any? = null
    override var cause: UTSError? = null
    override val message: String
        get() = errMsg
}
