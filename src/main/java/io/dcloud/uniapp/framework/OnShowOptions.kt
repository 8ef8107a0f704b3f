/*
 * UTS object carrying a single path string marked JsonNotNull.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class OnShowOptions: UTSObject {
    @JsonNotNull
    var path: String
    constructor(path: String): super() {
        this.path = path
    }
}
