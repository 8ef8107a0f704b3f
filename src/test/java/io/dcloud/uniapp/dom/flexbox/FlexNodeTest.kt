/*
 * Exercises the flex engine on hand-built FlexNode trees with no Android runtime. Each test sets
 * styles, runs calculateLayout on the root and compares the resulting boxes. The tests cover
 * direction, grow and shrink, min and max clamping, margins, padding and border, justify and
 * align, wrapping, absolute insets, display none, measure functions, scroll containers, and the
 * dirty and new-layout flags.
 */
package io.dcloud.uniapp.dom.flexbox

import io.dcloud.uniapp.dom.flexbox.FlexNodeStyle.Edge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.ceil
import kotlin.math.min

/** Layout rules of the flex engine on small trees; expected boxes are (x, y, width, height). */
class FlexNodeTest {
    /**
     * Styles are applied first, then the children are appended in order at indexes 0, 1, and so
     * on.
     */
    private fun node(vararg kids: FlexNode, init: FlexNode.() -> Unit = {}) =
        FlexNode().apply { init(); kids.forEachIndexed { i, k -> addChildAt(k, i) } }

    private fun FlexNode.box() = listOf(layoutX, layoutY, layoutWidth, layoutHeight)
    private fun box(vararg v: Number) = v.map { it.toFloat() }
    private fun FlexNode.size(w: Number, h: Number) {
        setStyleWidth(w.toFloat())
        setStyleHeight(h.toFloat())
    }

    @Test
    fun columnStacksAndRowReverseMirrors() {
        val a = node { setStyleHeight(30f) }
        val b = node { setStyleHeight(50f) }
        val col = node(a, b) { setStyleWidth(100f) }
        // Until calculateLayout runs, layout positions are NaN, not zero.
        assertTrue(a.layoutX.isNaN())
        col.calculateLayout()
        // With no direction set the children stack vertically and stretch to width 100, and the
        // column's own height is 30 + 50 = 80.
        assertEquals(box(0, 0, 100, 80), col.box())
        assertEquals(box(0, 0, 100, 30), a.box())
        assertEquals(box(0, 30, 100, 50), b.box())

        val c = node { setStyleWidth(40f) }
        val d = node { setStyleWidth(60f) }
        node(c, d) { setFlexDirection(FlexCSSDirection.ROW_REVERSE); size(200, 100) }.calculateLayout()
        // Row-reverse starts at the right edge: c takes x 200 - 40 = 160, and d sits to its left
        // at 160 - 60 = 100.
        assertEquals(box(160, 0, 40, 100), c.box())
        assertEquals(box(100, 0, 60, 100), d.box())
    }

    @Test
    fun growSharesFreeSpaceAndShrinkWeighsByBasis() {
        val a = node { setFlexGrow(1f) }
        val b = node { setFlexGrow(2f) }
        val c = node { setStyleWidth(60f) }
        node(a, b, c) { setFlexDirection(FlexCSSDirection.ROW); size(300, 10) }.calculateLayout()
        // Free space is 300 - 60 = 240, split 1:2 by grow, so a gets 80 and b gets 160.
        assertEquals(box(0, 0, 80, 10), a.box())
        assertEquals(box(80, 0, 160, 10), b.box())
        assertEquals(box(240, 0, 60, 10), c.box())

        val d = node { setStyleWidth(120f) }
        val e = node { setStyleWidth(60f) }
        node(d, e) { setFlexDirection(FlexCSSDirection.ROW); size(120, 10) }.calculateLayout()
        // The overflow is 180 - 120 = 60. Weighted by basis 120:60, d loses 40 and e loses 20,
        // leaving 80 and 40.
        assertEquals(box(0, 0, 80, 10), d.box())
        assertEquals(box(80, 0, 40, 10), e.box())
    }

    @Test
    fun minAndMaxClampFlexedSizes() {
        val a = node { setStyleWidth(100f); setStyleMinWidth(150f) }
        val b = node { setFlexGrow(1f) }
        node(a, b) { setFlexDirection(FlexCSSDirection.ROW); size(300, 10) }.calculateLayout()
        assertEquals(box(0, 0, 150, 10), a.box())
        assertEquals(box(150, 0, 150, 10), b.box())

        val c = node { setStyleHeight(300f); setStyleMaxHeight(100f) }
        val d = node { setFlexGrow(1f) }
        node(c, d) { size(10, 200) }.calculateLayout()
        // maxHeight caps c's 300 at 100, and d grows into the other 100 of the 200-high column.
        assertEquals(box(0, 0, 10, 100), c.box())
        assertEquals(box(0, 100, 10, 100), d.box())
    }

    @Test
    fun marginsPaddingBorderAndOriginIgnorePadding() {
        val a = node { setStyleHeight(20f); setMargin(Edge.EDGE_ALL, 5f) }
        node(a) { size(100, 100); setPadding(Edge.EDGE_ALL, 10f); setBorder(Edge.EDGE_ALL, 2f) }.calculateLayout()
        // x = margin 5 + padding 10 + border 2 = 17, and width = 100 - 2 × 17 = 66.
        assertEquals(box(17, 17, 66, 20), a.box())

        val b = node { setStyleWidth(20f); setMarginAuto(Edge.EDGE_LEFT) }
        node(b) { setFlexDirection(FlexCSSDirection.ROW); size(100, 20) }.calculateLayout()
        // The auto left margin absorbs all 80 of free row space, pushing b to the right edge.
        assertEquals(box(80, 0, 20, 20), b.box())

        val c = node { setStyleHeight(20f) }
        node(c) { size(100, 100); setPadding(Edge.EDGE_ALL, 10f); originIgnorePadding = true }.calculateLayout()
        // originIgnorePadding places the child at 0, 0, yet its width still loses the 20 of
        // padding.
        assertEquals(box(0, 0, 80, 20), c.box())
    }

    @Test
    fun justifyContentAndAlignItemsPlaceChildren() {
        val a = node { size(20, 10) }
        val b = node { size(20, 10); setAlignSelf(FlexAlign.FLEX_END) }
        val row = node(a, b) {
            setFlexDirection(FlexCSSDirection.ROW); size(100, 50)
            setJustifyContent(FlexJustify.SPACE_BETWEEN); setAlignItems(FlexAlign.CENTER)
        }
        row.calculateLayout()
        // Space-between puts a at 0 and b at 100 - 20 = 80. Center gives a y = (50 - 10) / 2 = 20,
        // while b's flex-end gives y = 50 - 10 = 40.
        assertEquals(box(0, 20, 20, 10), a.box())
        assertEquals(box(80, 40, 20, 10), b.box())
        row.setJustifyContent(FlexJustify.SPACE_EVENLY)
        row.calculateLayout()
        // Space-evenly splits 100 - 40 = 60 into three gaps of 20, so a is at 20 and b at 20 + 20
        // + 20 = 60.
        assertEquals(20f, a.layoutX)
        assertEquals(60f, b.layoutX)
    }

    @Test
    fun wrapBreaksLinesAndSumsTheirHeights() {
        val kids = Array(3) { node { size(40, 10) } }
        val row = node(*kids) { setFlexDirection(FlexCSSDirection.ROW); setWrap(FlexWrap.WRAP); setStyleWidth(100f) }
        row.calculateLayout()
        // Two 40-wide items fit in 100, so the third wraps to y 10. The row's auto height sums the
        // two 10-high lines.
        assertEquals(box(0, 0, 100, 20), row.box())
        assertEquals(box(40, 0, 40, 10), kids[1].box())
        assertEquals(box(0, 10, 40, 10), kids[2].box())
    }

    @Test
    fun absoluteChildrenUseInsetsInThePaddingBox() {
        val flow = node { setStyleHeight(10f) }
        val lt = node { size(20, 20); setPositionType(FlexPositionType.ABSOLUTE); setPosition(Edge.EDGE_LEFT, 5f); setPosition(Edge.EDGE_TOP, 5f) }
        val rb = node { size(20, 20); setPositionType(FlexPositionType.ABSOLUTE); setPosition(Edge.EDGE_RIGHT, 10f); setPosition(Edge.EDGE_BOTTOM, 10f) }
        val wide = node { setStyleHeight(10f); setPositionType(FlexPositionType.ABSOLUTE); setPosition(Edge.EDGE_LEFT, 0f); setPosition(Edge.EDGE_RIGHT, 0f) }
        node(lt, flow, rb, wide) { size(100, 100); setPadding(Edge.EDGE_ALL, 10f) }.calculateLayout()
        // flow sits inside the 10 padding and is 80 wide. lt's insets count from the outer edge,
        // and rb lands at 100 - 10 - 20 = 70. wide has left and right 0, so it spans 100; with no
        // top set, it keeps the flow y of 10.
        assertEquals(box(10, 10, 80, 10), flow.box())
        assertEquals(box(5, 5, 20, 20), lt.box())
        assertEquals(box(70, 70, 20, 20), rb.box())
        assertEquals(box(0, 10, 100, 10), wide.box())
    }

    @Test
    fun displayNoneTakesNoSpace() {
        val hidden = node { setStyleHeight(30f); setDisplay(FlexNodeStyle.Display.DISPLAY_NONE) }
        val shown = node { setStyleHeight(20f) }
        val col = node(hidden, shown) { setStyleWidth(100f) }
        col.calculateLayout()
        // The hidden child gets an all-zero box and shown starts at y 0, so only shown counts
        // toward the column's height.
        assertEquals(box(0, 0, 0, 0), hidden.box())
        assertEquals(box(0, 0, 100, 20), shown.box())
        assertEquals(20f, col.layoutHeight)
    }

    @Test
    fun measureFunctionSizesLeavesInsideTheirPadding() {
        // 200px of text in 10px lines, wrapped at the offered width
        var lastMode = FlexMeasureMode.UNDEFINED
        val text = object : FlexNodeAPI.MeasureFunction {
            override fun measure(node: FlexNodeAPI<*>, width: Float, widthMode: FlexMeasureMode, height: Float, heightMode: FlexMeasureMode): Long {
                lastMode = widthMode
                if (widthMode == FlexMeasureMode.UNDEFINED) return FlexOutput.make(200f, 10f)
                return FlexOutput.make(min(200f, width), ceil(200f / width) * 10f)
            }
        }
        val a = node { setMeasureFunction(text); setPadding(Edge.EDGE_ALL, 5f) }
        node(a) { setStyleWidth(100f) }.calculateLayout()
        // Stretched to 100, a offers 90 inside its padding. ceil(200 / 90) = 3 lines of 10, plus
        // 10 of padding, gives height 40.
        assertEquals(box(0, 0, 100, 40), a.box())

        val b = node { setMeasureFunction(text) }
        node(b) { setFlexDirection(FlexCSSDirection.ROW); size(300, 50); setAlignItems(FlexAlign.FLEX_START) }.calculateLayout()
        // b keeps its measured 200 by 10 in the 300 row, and the last measure call passes the
        // width as EXACTLY.
        assertEquals(box(0, 0, 200, 10), b.box())
        assertEquals(FlexMeasureMode.EXACTLY, lastMode)
    }

    @Test
    fun scrollContainerNeitherShrinksNorGrowsItsChildren() {
        val a = node { setStyleHeight(80f) }
        val b = node { setStyleHeight(80f); setFlexGrow(1f) }
        val col = node(a, b) { size(100, 100); setOverflow(FlexOverflow.SCROLL) }
        col.calculateLayout()
        // A scroll container keeps both children at 80 and does not shrink them. With visible
        // overflow, the 160 of content in 100 shrinks each child by 30, to 50.
        assertEquals(box(0, 80, 100, 80), b.box())
        col.setOverflow(FlexOverflow.VISIBLE)
        col.calculateLayout()
        assertEquals(box(0, 50, 100, 50), b.box())
    }

    @Test
    fun dirtyMarksAncestorsAndNewLayoutFlagsOnlyMovedNodes() {
        val a = node { setStyleHeight(10f) }
        val b = node { setStyleHeight(10f) }
        val root = node(a, b) { size(100, 100) }
        root.calculateLayout()
        assertTrue(b.hasNewLayout())
        listOf(root, a, b).forEach { it.markLayoutSeen() }
        a.setStyleHeight(10f)
        // Setting an unchanged height marks nothing dirty.
        assertFalse(a.isDirty() || root.isDescendantDirty)
        a.setStyleHeight(20f)
        assertTrue(a.isDirty() && root.isDescendantDirty)
        root.calculateLayout()
        // Layout clears the dirty flags. The root's own box is unchanged, so it gets no new
        // layout, while b moved to y 20 and does.
        assertFalse(a.isDirty() || root.isDescendantDirty || root.hasNewLayout())
        assertTrue(b.hasNewLayout())
        assertEquals(20f, b.layoutY)
    }
}
