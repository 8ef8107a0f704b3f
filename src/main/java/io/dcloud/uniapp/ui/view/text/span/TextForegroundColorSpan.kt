/*
 * Colors the text in its range with the given ARGB color value.
 */
package io.dcloud.uniapp.ui.view.text.span

import android.text.style.ForegroundColorSpan

class TextForegroundColorSpan(color: Int) : ForegroundColorSpan(color) {


}
