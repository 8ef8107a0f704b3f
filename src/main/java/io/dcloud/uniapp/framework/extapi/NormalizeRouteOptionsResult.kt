/*
 * UTSObject carrying a route url and an errMsg, both annotated JsonNotNull.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class NormalizeRouteOptionsResult(
    @JsonNotNull
    open var errMsg: String,
    @JsonNotNull
    open var url: String
) : UTSObject()
