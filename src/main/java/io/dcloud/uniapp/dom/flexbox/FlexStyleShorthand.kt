package io.dcloud.uniapp.dom.flexbox

/**
 * Five floats keyed either by FlexNodeStyle.Edge or by CORNER: both index one array by ordinal, so
 * EDGE_LEFT and BORDER_TOP_LEFT share a slot. Setting EDGE_ALL or ALL writes all five slots.
 */
class FlexStyleShorthand(@Suppress("UNUSED_PARAMETER") type: TYPE) {
    enum class TYPE { BORDER }
    enum class CORNER { BORDER_TOP_LEFT, BORDER_TOP_RIGHT, BORDER_BOTTOM_RIGHT, BORDER_BOTTOM_LEFT, ALL }

    private val values = FloatArray(5)

    operator fun get(edge: FlexNodeStyle.Edge) = values[edge.ordinal]
    operator fun get(corner: CORNER) = values[corner.ordinal]
    operator fun set(edge: FlexNodeStyle.Edge, value: Float) = put(edge.ordinal, value)
    operator fun set(corner: CORNER, value: Float) = put(corner.ordinal, value)

    private fun put(index: Int, value: Float) {
        // Index 4 is both EDGE_ALL and ALL. Setting it overwrites every slot. A later single-edge
        // set leaves slot 4 on the old value: ALL=2 then EDGE_TOP=5 gives [2,5,2,2,2].
        if (index == 4) values.fill(value) else values[index] = value
    }
}
