package io.dcloud.uniapp.ui.view.input

import android.annotation.SuppressLint
import android.content.Context
import android.widget.EditText

/**
 * Host view of input and textarea. KeyboardManager reports keyboard height changes of the focused
 * field through [getKeyboardHeightChangeListener].
 */
@SuppressLint("AppCompatCustomView")
class UniEditText(context: Context) : EditText(context) {

    interface KeyboardHeightChangeListener {
        fun onChange(isShow: Boolean, keyboardHeight: Int)
    }

    /**
     * There is at most one listener. Setting a new one replaces the old, and null clears it.
     */
    private var keyboardHeightChangeListener: KeyboardHeightChangeListener? = null

    fun getKeyboardHeightChangeListener(): KeyboardHeightChangeListener? = keyboardHeightChangeListener

    fun setKeyboardHeightChangeListener(listener: KeyboardHeightChangeListener?) {
        keyboardHeightChangeListener = listener
    }
}
