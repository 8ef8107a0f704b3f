/*
 * Adds line tracking to the input base. On each text change the view's line count is compared with
 * the last one seen, and linechange is sent only when it differs. The event carries the count and
 * the layout height in rpx and dp. Focus and blur build textarea-specific event types.
 */
package io.dcloud.uniapp.ui.component

import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.runtime.Event
import io.dcloud.uniapp.runtime.TextareaBlurEvent
import io.dcloud.uniapp.runtime.TextareaBlurEventDetail
import io.dcloud.uniapp.runtime.TextareaFocusEvent
import io.dcloud.uniapp.runtime.TextareaFocusEventDetail
import io.dcloud.uniapp.runtime.TextareaLineChangeEvent
import io.dcloud.uniapp.runtime.TextareaLineChangeEventDetail
import io.dcloud.uniapp.ui.temporary.WXEnvironment
import io.dcloud.uniapp.ui.view.input.UniEditText
import io.dcloud.uniapp.util.UniUtil

/**
 * Multi-line text field. The node reads and writes its text through [value]; a change of the
 * line count sends "linechange".
 */
open class TextareaComponent(proxy: PageProxy, componentData: IComponentData) :
    BasicInputComponent(proxy, componentData, true) {

    /**
     * Starts at 0, so the first change that reports a non-zero line count is treated as a line
     * change.
     */
    private var lineCount = 0

    var value: String?
        get() = text
        set(value) {
            text = value
        }

    override fun textChanged(view: UniEditText) {
        val count = view.lineCount
        // Edits that keep the same number of lines send nothing.
        if (count == lineCount) {
            return
        }
        // Updated even without a listener, so a listener added later compares against the current
        // count.
        lineCount = count
        if (hasEvent("linechange")) {
            val height = view.layout?.height ?: 0
            // Height times viewProt divided by the screen width in pixels: a layout half the
            // screen width tall gives viewProt / 2.
            val heightRpx = height * WXEnvironment.viewProt / view.resources.displayMetrics.widthPixels
            sendEvent("linechange", TextareaLineChangeEvent("linechange", TextareaLineChangeEventDetail(count, heightRpx, UniUtil.px2dip(height))))
        }
    }

    override fun createFocusEvent(keyboardHeight: Float, value: String): Event =
        TextareaFocusEvent("focus", TextareaFocusEventDetail(keyboardHeight, value))

    override fun createBlurEvent(value: String, cursor: Int): Event =
        TextareaBlurEvent("blur", TextareaBlurEventDetail(value, cursor))
}
