package io.dcloud.uniapp.ui.view.tab

/**
 * Names the side of the content that the tab bar sits on.
 */
enum class TabDirection {
    //TAB数据在上方
    TOP,
    //TAB数据在左侧
    LEFT,
    //TAB数据在右侧
    RIGHT,
    //TAB数据在下方
    BOTTOM;
}
