/*
 * Lists the four line styles a view border can take.
 */
package io.dcloud.uniapp.ui.view.border

enum class BorderStyle{
    NONE,
    SOLID,
    DASHED,
    DOTTED
}
