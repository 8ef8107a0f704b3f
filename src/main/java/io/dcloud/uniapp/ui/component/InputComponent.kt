/*
 * Builds text fields on a UniEditText host view. BasicInputComponent creates and styles the view,
 * maps attributes to text, hint, focus and keyboard settings, and turns view callbacks into
 * "input", "focus", "blur" and "keyboardheightchange" events. Subclasses choose the focus and blur
 * event objects. InputComponent makes the field single-line and turns the keyboard action into a
 * "confirm" event, then a blur unless confirmHold is set. setTextStyle applies text style keys,
 * and setContentPadding re-applies padding after each frame.
 */
package io.dcloud.uniapp.ui.component

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.dom.flexbox.FlexNodeStyle
import io.dcloud.uniapp.runtime.Event
import io.dcloud.uniapp.runtime.InputBlurEvent
import io.dcloud.uniapp.runtime.InputBlurEventDetail
import io.dcloud.uniapp.runtime.InputConfirmEvent
import io.dcloud.uniapp.runtime.InputConfirmEventDetail
import io.dcloud.uniapp.runtime.InputEvent
import io.dcloud.uniapp.runtime.InputEventDetail
import io.dcloud.uniapp.runtime.InputFocusEvent
import io.dcloud.uniapp.runtime.InputFocusEventDetail
import io.dcloud.uniapp.runtime.InputKeyboardHeightChangeEvent
import io.dcloud.uniapp.runtime.InputKeyboardHeightChangeEventDetail
import io.dcloud.uniapp.ui.temporary.DeviceInfo
import io.dcloud.uniapp.ui.temporary.KeyboardManager
import io.dcloud.uniapp.ui.view.input.UniEditText
import io.dcloud.uniapp.util.ResourceUtils
import io.dcloud.uniapp.util.UniUtil
import kotlin.math.roundToInt

/**
 * Single-line text field. The node reads and writes its text through [getValue] / [setValue].
 */
open class InputComponent(proxy: PageProxy, componentData: IComponentData) :
    BasicInputComponent(proxy, componentData, false) {

    /**
     * When true, the field keeps focus and the keyboard after the keyboard action key.
     */
    private var confirmHold = false

    /**
     * Returns null while the host view does not exist.
     */
    fun getValue(): String? = text

    fun setValue(value: String) {
        text = value
    }

    override fun initComponentHostView(context: Context): UniEditText {
        val view = super.initComponentHostView(context)
        view.imeOptions = EditorInfo.IME_ACTION_DONE
        // The action id is ignored, so every confirm type sends "confirm". Returning true marks
        // the action handled, so TextView's default action handling is skipped.
        view.setOnEditorActionListener { _, _, _ ->
            if (hasEvent("confirm")) {
                sendEvent("confirm", InputConfirmEvent("confirm", InputConfirmEventDetail(view.text.toString())))
            }
            if (!confirmHold) {
                blur()
            }
            true
        }
        return view
    }

    /**
     * confirmType is applied only if the host view already exists. A missing or unknown value maps
     * to IME_ACTION_DONE.
     */
    override fun setAttrProperty(key: String?, value: Any?): Boolean {
        when (key) {
            "confirmType" -> hostView?.imeOptions = when (UniUtil.getString(value)) {
                "send" -> EditorInfo.IME_ACTION_SEND
                "search" -> EditorInfo.IME_ACTION_SEARCH
                "next" -> EditorInfo.IME_ACTION_NEXT
                "go" -> EditorInfo.IME_ACTION_GO
                else -> EditorInfo.IME_ACTION_DONE
            }
            "confirmHold" -> confirmHold = UniUtil.getBoolean(value, false)
            else -> return super.setAttrProperty(key, value)
        }
        return true
    }

    override fun createFocusEvent(keyboardHeight: Float, value: String): Event =
        InputFocusEvent("focus", InputFocusEventDetail(keyboardHeight, value))

    override fun createBlurEvent(value: String, cursor: Int): Event =
        InputBlurEvent("blur", InputBlurEventDetail(value))
}

/**
 * Shared by input and textarea: a [UniEditText] whose text, text style and focus follow the node.
 * Typing sends "input"; focus changes send "focus"/"blur" and tell KeyboardManager, which keeps
 * the field above the keyboard and reports "keyboardheightchange" through the view.
 */
abstract class BasicInputComponent(proxy: PageProxy, componentData: IComponentData, private val multiLine: Boolean) :
    BasicComponent<UniEditText>(proxy, componentData) {

    /** True while the node writes the text: no "input" event for that. */
    private var settingText = false
    /**
     * Stored in pixels and passed to KeyboardManager on every focus change.
     */
    private var cursorSpacing = 0f
    /**
     * Picks pan mode when true and adjust-nothing mode when false.
     */
    private var adjustPosition = true

    /**
     * The getter returns null without a host view. The setter does nothing without one, or when
     * the text is unchanged, so the cursor does not move and no watcher fires.
     */
    protected var text: String?
        get() = hostView?.text?.toString()
        set(value) {
            val view = hostView ?: return
            if (view.text.toString() == value) {
                return
            }
            // TextWatcher callbacks run inside setText, so the flag must stay up until setText
            // returns to keep node writes from being reported as "input".
            settingText = true
            view.setText(value)
            // The cursor is placed at the end of the new text.
            view.setSelection(view.length())
            settingText = false
        }

    protected abstract fun createFocusEvent(keyboardHeight: Float, value: String): Event

    protected abstract fun createBlurEvent(value: String, cursor: Int): Event

    /** Called after every text change, typed or set. */
    protected open fun textChanged(view: UniEditText) {}

    override fun initComponentHostView(context: Context): UniEditText {
        val view = UniEditText(context)
        // The background and padding are cleared so that node style and setContentPadding alone
        // control them. The size starts at value2px(16).
        view.background = null
        view.setPadding(0, 0, 0, 0)
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, UniUtil.value2px(16))
        if (multiLine) {
            view.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            view.gravity = Gravity.TOP or Gravity.START
        } else {
            view.isSingleLine = true
            view.gravity = Gravity.CENTER_VERTICAL or Gravity.START
        }
        view.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                if (!settingText && hasEvent("input")) {
                    // The cursor sent is selectionEnd. No event is sent while settingText is true,
                    // but textChanged still runs.
                    sendEvent("input", InputEvent("input", InputEventDetail(s.toString(), view.selectionEnd, 0)))
                }
                textChanged(view)
            }
        })
        view.setOnFocusChangeListener { _, hasFocus ->
            val mode = if (adjustPosition) KeyboardManager.SOFT_INPUT_MODE_ADJUST_PAN else KeyboardManager.SOFT_INPUT_MODE_ADJUST_NOTHING
            // KeyboardManager is told about every focus change, gained or lost, before any event
            // is sent.
            KeyboardManager.instance.nativeEditTextFocus(view, hasFocus, mode, cursorSpacing)
            val value = view.text.toString()
            if (hasFocus && hasEvent("focus")) {
                // The height is in dip, or 0 when DeviceInfo reports the keyboard hidden.
                val keyboardHeight = if (DeviceInfo.isIMEShow) UniUtil.px2dip(DeviceInfo.sInputMethodHeight) else 0f
                sendEvent("focus", createFocusEvent(keyboardHeight, value))
            } else if (!hasFocus && hasEvent("blur")) {
                sendEvent("blur", createBlurEvent(value, view.selectionEnd))
            }
        }
        view.setKeyboardHeightChangeListener(object : UniEditText.KeyboardHeightChangeListener {
            override fun onChange(isShow: Boolean, keyboardHeight: Int) {
                if (hasEvent("keyboardheightchange")) {
                    // A hidden keyboard reports 0. Otherwise the pixel height is converted to dip.
                    val height = if (isShow) UniUtil.px2dip(keyboardHeight) else 0f
                    sendEvent("keyboardheightchange", InputKeyboardHeightChangeEvent("keyboardheightchange", InputKeyboardHeightChangeEventDetail(height, 0)))
                }
            }
        })
        return view
    }

    /**
     * A null "value" clears the field. "focus" true calls focus() and anything else calls blur().
     */
    override fun setAttrProperty(key: String?, value: Any?): Boolean {
        when (key) {
            "value" -> text = UniUtil.getString(value) ?: ""
            "placeholder" -> hostView?.hint = UniUtil.getString(value)
            "cursorSpacing" -> cursorSpacing = UniUtil.value2px(value)
            "adjustPosition" -> adjustPosition = UniUtil.getBoolean(value, true)
            "focus" -> if (UniUtil.getBoolean(value, false)) focus() else blur()
            else -> return super.setAttrProperty(key, value)
        }
        return true
    }

    override fun setStyleProperty(key: String?, value: Any?): Boolean {
        // Without a host view, no style is applied and super is not called either.
        val view = hostView ?: return false
        // Text style keys stop at setTextStyle. All other keys reach the base class.
        return setTextStyle(view, key, value) || super.setStyleProperty(key, value)
    }

    override fun applyFrame(frame: IntArray) {
        super.applyFrame(frame)
        // Padding is rebuilt from the node after every frame, because the view's own padding was
        // zeroed at creation.
        hostView?.let { setContentPadding(it, componentData) }
    }

    fun focus() {
        val view = hostView ?: return
        // Gaining focus runs the focus listener, which sends "focus" before the keyboard is asked
        // to show.
        view.requestFocus()
        inputMethodManager(view).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    fun blur() {
        val view = hostView ?: return
        // Clearing focus sends "blur" through the focus listener, and then the keyboard is hidden.
        view.clearFocus()
        inputMethodManager(view).hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** Back to an empty field, without an "input" event. */
    fun reset() {
        text = ""
    }

    private fun inputMethodManager(view: View) =
        view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
}

/** Applies the text styles of input, textarea and rich-text; false for other keys. */
internal fun setTextStyle(view: android.widget.TextView, key: String?, value: Any?): Boolean {
    // Color passes 0xFF000000 to getColor as its fallback, and font size falls back to 16 before
    // value2px.
    when (key) {
        "color" -> view.setTextColor(ResourceUtils.getColor(UniUtil.getString(value), 0xFF000000.toInt()))
        "fontSize" -> view.setTextSize(TypedValue.COMPLEX_UNIT_PX, UniUtil.value2px(value, 16f))
        "textAlign" -> view.gravity = (view.gravity and Gravity.VERTICAL_GRAVITY_MASK) or when (UniUtil.getString(value)) {
            "center" -> Gravity.CENTER_HORIZONTAL
            "right" -> Gravity.END
            else -> Gravity.START
        }
        else -> return false
    }
    return true
}

/** Insets the text by the node's padding and border, which layout keeps inside the frame. */
internal fun setContentPadding(view: View, data: IComponentData) {
    // For example, padding 10.4 plus border 1 gives 11.4, which rounds to 11 pixels.
    fun inset(edge: FlexNodeStyle.Edge) = (data.getPadding(edge) + data.getBorder(edge)).roundToInt()
    view.setPadding(
        inset(FlexNodeStyle.Edge.EDGE_LEFT), inset(FlexNodeStyle.Edge.EDGE_TOP),
        inset(FlexNodeStyle.Edge.EDGE_RIGHT), inset(FlexNodeStyle.Edge.EDGE_BOTTOM)
    )
}
