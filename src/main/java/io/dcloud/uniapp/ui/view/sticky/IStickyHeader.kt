package io.dcloud.uniapp.ui.view.sticky

import android.view.View
import android.view.ViewGroup

interface IStickyHeader {
    /**
     * The header that pushes this one up when they meet.
     */
    var pushUpStickyHeader: IStickyHeader?    // 当前 header 被哪个 header 推动
    var expectPushUpStickyHeader: IStickyHeader?    // 当悬浮区域出现的时候推动哪个 header
    var stickyTranslationX: Float     // 悬浮 view X 轴 translation 距离
    var stickyTranslationY: Float     // 悬浮 view Y 轴 translation 距离
    /**
     * Resolved pinned offset; offsetTop is the raw value before adjustment.
     */
    var stickyTop: Int    // 真实悬浮高度，距离页面top距离，单位 px
    var offsetTop: Int // 中间值，不经过任何处理原始的高度，单位 px
    /**
     * True while this header is being shifted by another header's push.
     */
    var isTranslation: Boolean // 是否处于被 translation 状态
    var isAttachSticky: Boolean // 是否是当前悬浮 view
    var stickySection: IStickySection?    // 所属 StickySection
    var isSectionFirstHeader: Boolean // 是否是 StickySection 的第一个悬浮 header
    var isSectionLastHeader: Boolean // 是否是 StickySection 的最后一个悬浮 header
    var parentContainer: UniStickyProxyView?  // 所属的代理父 UniStickyProxyView
    val id: String?
    var originalScrollView: ViewGroup?
    var stickyView: View?

    val zIndex: Int

    fun setId(id: String?)
}
