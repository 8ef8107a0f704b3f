/*
 * Page metadata with one flag, isQuit, which is false when the constructor omits it.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class PageMeta: UTSObject {
    @JsonNotNull
    var isQuit: Boolean
    constructor(@JsonNotNull isQuit: Boolean = false): super() {
        this.isQuit = isQuit
    }
}
