package io.dcloud.uniapp.appframe

import io.dcloud.uts.UTSObject

/**
 * Options of a page screenshot: [id] names the node to capture; without it [wholeContent] takes
 * the first element, otherwise the page's container is captured. [path] is under the snapshot
 * folder; with [overwrite] false an existing file fails.
 */
open class ViewToTempFilePathOptions(
    open var id: String? = null,
    open var path: String? = null,
    open var overwrite: Boolean? = null,
    open var wholeContent: Boolean? = null,
    open var success: ((ViewToTempFilePathSuccess) -> Unit)? = null,
    open var fail: ((ViewToTempFilePathFail) -> Unit)? = null,
    open var complete: ((Any) -> Unit)? = null
) : UTSObject()

/** The PNG file written. */
open class ViewToTempFilePathSuccess(open var tempFilePath: String) : UTSObject()

/**
 * Given to fail with the reason the capture or the file write did not succeed.
 */
open class ViewToTempFilePathFail(open var errMsg: String) : UTSObject()
