package io.dcloud.uniapp.ui.view.sticky

interface IStickySection {
    val index: Int            // StickySection 在 container view中的index
    val id: String?              // Section id
    val firstStickyHeader: IStickyHeader?   // section 第一个悬浮 header
    val lastStickyHeader: IStickyHeader?    // section 最后一个悬浮 header
    val pushPinnedHeader: Boolean // 是否推动 pinned Header
}
