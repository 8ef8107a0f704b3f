/*
 * Models a sticky section inside a list: it tracks the sticky headers inserted under it, takes
 * padding and push attributes, and exposes an index and its first and last headers. Insertions
 * register header children in the order they were inserted. After layout, when the nearest node
 * that is not layout-only is a ListNode, the section adds up its own padding and that of each
 * enclosing section. It then pushes the total onto its direct ListItemNode children as item
 * offsets.
 */
package io.dcloud.uniapp.dom.node

import io.dcloud.uniapp.dom.flexbox.FlexNodeStyle
import io.dcloud.uniapp.dom.node.list.ListItemNode
import io.dcloud.uniapp.dom.node.list.ListNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.runtime.INode
import io.dcloud.uniapp.ui.view.sticky.IStickyHeader
import io.dcloud.uniapp.ui.view.sticky.IStickySection
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.UTSArray
import io.dcloud.uts.utsArrayOf

class StickySectionNode : DomNode, IStickySection {


    override var index = 0
    /**
     * Raw padding values in top, right, bottom, left order, kept unconverted so nested sections
     * can sum them before conversion to pixels.
     */
    var padding: UTSArray<Number> = utsArrayOf(
        0.0,
        0.0,
        0.0,
        0.0
    )
    override var pushPinnedHeader: Boolean = true

    /**
     * Mutable accumulator for initSectionParentPaddingData; starts at zero so the sum holds only
     * the padding of the chain it walks.
     */
    class paddingData {
        var paddingTop: Float = 0f
        var paddingRight: Float = 0f
        var paddingBottom: Float = 0f
        var paddingLeft: Float = 0f
    }

    private val stickyHeaders: UTSArray<StickyHeaderNode> = UTSArray<StickyHeaderNode>()

    /**
     * Follows insertion order, not child order: a header inserted before an anchor is still
     * appended to the end of stickyHeaders.
     */
    override val lastStickyHeader: IStickyHeader?
        get() {
            if (stickyHeaders.isNotEmpty()) {
                return stickyHeaders.last().stickyHeaderView
            }
            return null
        }

    override val firstStickyHeader: IStickyHeader?
        get() {
            if (stickyHeaders.isNotEmpty()) {
                return stickyHeaders.first().stickyHeaderView
            }
            return null
        }


    /**
     * The section is marked layout-only and virtual, so its padding takes effect through item
     * offsets in layoutAfter.
     */
    constructor(data: INodeData, pageNode: PageNode) : super(data, pageNode) {
        isLayoutOnly = true
        isVirtualNode = true
    }

    override fun insertBefore(child: INode): INode? {
        checkStickyHeader(child);
        return super.insertBefore(child)
    }


    override fun insertBefore(child: INode, anchor: INode?): INode? {
        checkStickyHeader(child);
        return super.insertBefore(child, anchor)
    }

    /**
     * The child is dropped from stickyHeaders after the base removal; for a child that is not a
     * tracked header this does nothing.
     */
    override fun removeChild(child: INode, destroy: Boolean, callback: (() -> Unit)?): INode? {
        val node = super.removeChild(child, destroy, callback)
        stickyHeaders.remove(child)
        return node
    }

    /**
     * Links the header back to this section so it can reach its owner.
     */
    private fun checkStickyHeader(header: INode) {
        if (header is StickyHeaderNode) {
            stickyHeaders.add(header)
            header.stickySection = this
        }
    }

    // Style updates are ignored for sticky sections.
    override fun updateStyle(style: Map<String, Any?>) {
    }


    /**
     * Refreshes index from the current tree before layout, because siblings may have been inserted
     * or removed since the last pass.
     */
    override fun layoutBefore() {
        this.index = stickySectionIndex
    }


    override fun setAttrProp(
        key: String,
        value: Any?,
        componentProps: MutableMap<String, Any?>?
    ): Boolean {
        // Each edge is converted with value2px before it is set. The key counts as handled even
        // when the value is not a UTSArray, in which case nothing changes.
        if (key == "padding") {
            (value as? UTSArray<Number>)?.let {
                padding = it
                setPadding(
                    FlexNodeStyle.Edge.EDGE_TOP,
                    UniUtil.value2px(padding[0])
                )
                setPadding(
                    FlexNodeStyle.Edge.EDGE_RIGHT,
                    UniUtil.value2px(padding[1])
                )
                setPadding(
                    FlexNodeStyle.Edge.EDGE_BOTTOM,
                    UniUtil.value2px(padding[2])
                )
                setPadding(
                    FlexNodeStyle.Edge.EDGE_LEFT,
                    UniUtil.value2px(padding[3])
                )
            }
            return true
        } else if (key == "pushPinnedHeader") {
            // A value getBoolean cannot read keeps the current setting, which starts as true.
            pushPinnedHeader = UniUtil.getBoolean(value, pushPinnedHeader)
            return true
        }
        return false
    }

    /**
     * Position among the parent's children, plus the parent's own index when the parent is also a
     * section. A section at child index 2 of a section that sits at index 1 in its list gives 3.
     */
    val stickySectionIndex: Int
        get() {
            var index: Int = 0
            this.parent?.let {
                index = it.indexOf(this)
                if (it is StickySectionNode) {
                    index += it.stickySectionIndex
                }
            }
            return index
        }

    override fun layoutAfter() {
        if ((pageNode.domManager.getNotLayoutOnlyParentNode(this) as? ListNode)!=null) {
            // 设置section的上/下/左/右内边距后，需要设置上下左右偏移（offsetTop，offsetRight,offsetBottom,offsetLeft）,
            // 具体做法：1.累加所有父StickySectionNode的上/下/左/右内边距，直至父节点不为StickySectionNode类型。
            // 2.设置当前STICKY_SECTION下的首个LIST_ITEM的offset-top和最后一个LIST_ITEM的offset-bottom

            val paddingData = paddingData()
            // For an inner section with top 10 inside an outer section with top 5, paddingTop
            // comes out as 15 before conversion.
            initSectionParentPaddingData(paddingData)

            val paddingTop = paddingData.paddingTop
            val paddingRight = paddingData.paddingRight
            val paddingBottom = paddingData.paddingBottom
            val paddingLeft = paddingData.paddingLeft

            if (paddingTop > 0 || paddingRight > 0 || paddingBottom > 0 || paddingLeft > 0) {
                // 获取 sticky-section 下的在list下的listItemNode,因为listItemNode可能会被list下包含多层的sticky-section包裹。
                val itemCount = this.childNodes.size // 子元素数量


                // 设置顶部和底部边距的偏移
                val firstListItemChild = this.getFirstListItemChild()
                // Only the first and last direct ListItemNode children get vertical offsets, so
                // the padding frames the section's run of items.
                if (firstListItemChild != null && paddingTop > 0) {
                    firstListItemChild.listItemOffsetTop = UniUtil.value2px(paddingTop)
                }
                val lastListItemChild = this.getLastListItemChild()
                if (lastListItemChild != null && paddingBottom > 0) {
                    lastListItemChild.listItemOffsetBottom = UniUtil.value2px(paddingBottom)
                }

                // 设置左侧和右侧边距的偏移
                for (i in 0 until itemCount) {
                    val child = this.childNodes[i]
                    if (child is ListItemNode) {
                        child.listItemOffsetLeft = UniUtil.value2px(paddingLeft)
                        child.listItemOffsetRight = UniUtil.value2px(paddingRight);
                    }
                }
            }

        }
        super.layoutAfter()
    }

    /**
     * Recurses up through enclosing sections and stops at the first parent that is not a
     * StickySectionNode.
     */
    fun initSectionParentPaddingData(paddingData: paddingData) {
        paddingData.paddingTop += padding[0].toFloat()
        paddingData.paddingRight += padding[1].toFloat()
        paddingData.paddingBottom += padding[2].toFloat()
        paddingData.paddingLeft += padding[3].toFloat()
        val parentNode = this.parent
        if (parentNode is StickySectionNode) {
            parentNode.initSectionParentPaddingData(paddingData)
        }
    }

    private fun getFirstListItemChild(): ListItemNode? {
        for (i in 0 until this.childNodes.size) {
            val childNode = this.childNodes[i]
            if (childNode is ListItemNode) {
                return childNode
            }
        }
        return null
    }

    private fun getLastListItemChild(): ListItemNode? {
        // Scans backwards so the last ListItemNode is found first; with no children the range is
        // empty and null is returned.
        for (i in this.childNodes.size - 1 downTo 0) {
            val childNode = this.childNodes[i]
            if (childNode is ListItemNode) {
                return childNode
            }
        }
        return null
    }
}
