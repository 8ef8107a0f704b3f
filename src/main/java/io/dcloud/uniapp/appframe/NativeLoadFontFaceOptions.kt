package io.dcloud.uniapp.appframe

import io.dcloud.uniapp.framework.extapi.AsyncApiSuccessResult
import io.dcloud.uniapp.framework.extapi.LoadFontFaceError
import io.dcloud.uts.UTSObject

/**
 * A font to load into a page: [family] is the name styles use, [source] the font file.
 */
open class NativeLoadFontFaceOptions(
    open var family: String,
    open var source: String,
    open var success: ((AsyncApiSuccessResult) -> Unit)? = null,
    open var fail: ((LoadFontFaceError) -> Unit)? = null,
    open var complete: ((Any) -> Unit)? = null
) : UTSObject()
