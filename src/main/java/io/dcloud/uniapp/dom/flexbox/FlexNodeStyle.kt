package io.dcloud.uniapp.dom.flexbox

/**
 * The flex style of one node. Edge arrays are indexed by Edge ordinal (the EDGE_ALL slot keeps the
 * last value set for all edges); size arrays by axis, 0 = width, 1 = height. Lengths in device px.
 */
class FlexNodeStyle {
    /** Ordinals 0-3 are the four edges; left/top start an axis, right/bottom end it. */
    enum class Edge { EDGE_LEFT, EDGE_TOP, EDGE_RIGHT, EDGE_BOTTOM, EDGE_ALL }
    enum class Display { DISPLAY_FLEX, DISPLAY_NONE }

    /**
     * Read as the axis the children flow along; PropsNode's flexDirection and flexFlow write it.
     */
    var direction = FlexBoxConfig.defaultDirection
    var textDirection = FlexDirection.INHERIT
    var justify = FlexJustify.FLEX_START
    var alignItems = FlexAlign.STRETCH
    var alignSelf = FlexAlign.AUTO
    var alignContent = FlexAlign.FLEX_START
    var wrap = FlexBoxConfig.defaultWrap
    var grow = 0f
    var shrink = 1f
    var basis = FlexValue.auto()
    val size = arrayOf(FlexValue.auto(), FlexValue.auto())
    /**
     * NaN means no limit set (FlexConstants.isUndefined). PropsNode stores NaN here for a percent
     * or auto min/max, because only px is kept.
     */
    val minSize = arrayOf(Float.NaN, Float.NaN)
    val maxSize = arrayOf(Float.NaN, Float.NaN)
    var positionType = FlexPositionType.RELATIVE
    var display = Display.DISPLAY_FLEX
    var overflow = FlexOverflow.VISIBLE
    var boxSizing = CSSBoxSizing.BORDER_BOX
    /**
     * Five slots, the fifth being EDGE_ALL. Margin and padding start at 0 px, but position starts
     * undefined, so an unset offset is not the same as 0.
     */
    val margin = Array(5) { FlexValue.point(0f) }
    val padding = Array(5) { FlexValue.point(0f) }
    val position = Array(5) { FlexValue.undefined() }
    /**
     * Plain px floats: a border width has no percent or auto form.
     */
    val border = Array(5) { 0f }
    val borderStyle = Array(5) { CssBorderStyle.SOLID }

    /** Debug only: kept for inspection, no effect on layout. */
    var backgroundColor: String? = null
    var debugData: MutableMap<String, String>? = null
}
