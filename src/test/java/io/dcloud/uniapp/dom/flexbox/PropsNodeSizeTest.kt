/*
 * Feeds CSS name and value pairs into PropsNode.updateProps and checks the laid-out boxes for rpx,
 * px, percent and shorthand margin and padding values. It also checks the Boolean updateProps
 * returns for a few keys, and the re-layout after later updates.
 */
package io.dcloud.uniapp.dom.flexbox

import io.dcloud.uniapp.dom.node.PropsNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** CSS values through PropsNode.updateProps: density 2, screen 720 device px wide. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PropsNodeSizeTest {
    /**
     * Builds a node at Level.DEFALUT and applies each pair in order, with a null third argument.
     */
    private fun props(vararg css: Pair<String, Any?>) =
        PropsNode(FlexNode.Level.DEFALUT).apply { css.forEach { (k, v) -> updateProps(k, v, null) } }

    @Test
    fun rpxPxAndPercentSizesWithShorthands() {
        val a = props("width" to "50%", "margin" to "1 0.5")
        val b = props("flex" to 1)
        val root = props("width" to "375rpx", "height" to 100, "flexDirection" to "row", "padding" to "5px")
        root.addChildAt(a, 0)
        root.addChildAt(b, 1)
        root.calculateLayout()
        // 375rpx = 360 device px; padding 10, margins 2 (top/bottom) and 1 (left/right)
        assertEquals(listOf(0f, 0f, 360f, 200f), listOf(root.layoutX, root.layoutY, root.layoutWidth, root.layoutHeight))
        // a: x = 10 + 1 = 11, y = 10 + 2 = 12, width = 50% of the 340 inner width = 170, height =
        // 200 - 20 - 4 = 176. b starts at 11 + 170 + 1 = 182 and takes the remaining 168.
        assertEquals(listOf(11f, 12f, 170f, 176f), listOf(a.layoutX, a.layoutY, a.layoutWidth, a.layoutHeight))
        assertEquals(listOf(182f, 10f, 168f, 180f), listOf(b.layoutX, b.layoutY, b.layoutWidth, b.layoutHeight))

        assertTrue(b.updateProps("width", null, null))
        assertFalse(b.updateProps("display", "none", null))
        assertFalse(b.updateProps("color", "#fff", null))
        b.updateProps("display", null, null)
        a.updateProps("margin", "0 auto", null)
        a.updateProps("width", "100px", null)
        b.updateProps("flex", null, null)
        b.updateProps("width", 10, null)
        root.calculateLayout()
        // 340 inner - 200 - 20 = 120 free, shared by a's two auto margins
        assertEquals(70f, a.layoutX)
        // a is at 10 + 60 = 70, and b follows at 70 + 200 + 60 = 330.
        assertEquals(330f, b.layoutX)
    }
}
