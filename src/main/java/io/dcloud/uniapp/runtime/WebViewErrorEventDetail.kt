/*
 * Passes the error subject, code and message straight to UniError and adds nothing of its own.
 */
package io.dcloud.uniapp.runtime

import io.dcloud.uniapp.UniError

class WebViewErrorEventDetail(errSubject: String, errCode: Int, errMsg: String) : UniError(errSubject, errCode, errMsg)
