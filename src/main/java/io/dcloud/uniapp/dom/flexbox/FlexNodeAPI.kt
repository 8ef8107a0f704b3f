/*
 * Declares the contract for a tree of flexbox layout nodes. Nodes link through a parent and
 * indexed children and carry per-edge box values (margin, padding, border and position, as points
 * or percents). They also hold size limits, flex and alignment settings, and computed layout
 * results. Style setters are inputs to calculateLayout, and getLayoutX, getLayoutY, getLayoutWidth
 * and getLayoutHeight read what it produced. dirty, isDirty and isDescendantDirty expose which
 * nodes need layout again. A MeasureFunction lets a node with its own content report its size
 * instead of being sized from children.
 */
package io.dcloud.uniapp.dom.flexbox

/**
 * The type parameter is the implementing class itself, so parent, getChildAt and removeChildAt
 * hand back the concrete node type without casts.
 */
interface FlexNodeAPI<FlexNodeType : FlexNodeAPI<FlexNodeType>> {
    /**
     * Measure callback for content-sized nodes: it gets the available width and height, each
     * paired with a FlexMeasureMode, and returns its result as one Long value.
     */
    interface MeasureFunction {
        fun measure(
            node: FlexNodeAPI<*>,
            width: Float,
            widthMode: FlexMeasureMode,
            height: Float,
            heightMode: FlexMeasureMode
        ): Long
    }

    //node info
    val parent: FlexNodeType?

    //children operation
    fun removeChildAt(index: Int): FlexNodeType
    fun addChildAt(child: FlexNodeType, index: Int)
    fun getChildAt(i: Int): FlexNodeType

    fun indexOf(child: FlexNodeType): Int
    fun getChildCount(): Int
    fun setMarginPercent(edgeType: FlexNodeStyle.Edge, percent: Float)
    fun setPaddingPercent(edgeType: FlexNodeStyle.Edge, percent: Float)
    fun setPositionPercent(edgeType: FlexNodeStyle.Edge, percent: Float)
    fun setPosition(edgeType: FlexNodeStyle.Edge, value: Float)
    fun setMargin(edgeType: FlexNodeStyle.Edge, margin: Float)
    fun setMarginAuto(edgeType: FlexNodeStyle.Edge)
    fun setPadding(edgeType: FlexNodeStyle.Edge, padding: Float)
    fun setBorderStyle(edgeType: FlexNodeStyle.Edge, borderStyleString: CssBorderStyle)
    fun setBorder(edgeType: FlexNodeStyle.Edge, border: Float)
    fun getPosition(edgeType: FlexNodeStyle.Edge): Float

    fun getStyleWidth(): Float
    fun setStyleWidth(styleWidth: Float)

    fun getStyleHeight(): Float
    fun setStyleHeight(styleHeight: Float)

    fun getLayoutWidth(): Float
    fun getLayoutHeight(): Float

    fun setFlexBasisPercent(flexBasisPercent: Float)
    fun setFlex(flexNumber: Float)

    /**
     * Marks this node as needing layout; isDirty reports the flag and isDescendantDirty reports it
     * for the subtree below.
     */
    fun dirty()

    fun getMargin(edgeType: FlexNodeStyle.Edge): Float
    fun getPadding(edgeType: FlexNodeStyle.Edge): Float
    fun getBorderStyle(edgeType: FlexNodeStyle.Edge): CssBorderStyle
    fun getBorder(edgeType: FlexNodeStyle.Edge): Float
    fun getStyleMaxWidth(): Float
    fun getStyleMinWidth(): Float
    fun getStyleMaxHeight(): Float
    fun getStyleMinHeight(): Float
    fun setStyleMaxWidth(value: Float)
    fun setStyleMinWidth(value: Float)
    fun setStyleMaxHeight(value: Float)
    fun setStyleMinHeight(value: Float)
    fun getLayoutX(): Float
    fun getLayoutY(): Float
    fun setFlexDirection(cssFlexDirection: FlexCSSDirection)
    fun getFlexDirection(): FlexCSSDirection
    fun getFlexShrink(): Float
    fun setFlexShrink(value: Float)
    fun getFlexGrow(): Float
    fun setFlexGrow(value: Float)
    fun getFlexBasis(): Float
    fun setFlexBasis(value: Float)
    fun setDirection(newDirection: FlexDirection)
    fun isMeasureDefined(): Boolean
    fun setJustifyContent(justifyContent: FlexJustify)
    fun getJustifyContent(): FlexJustify
    fun getAlignContent(): FlexAlign
    fun setAlignContent(alignContent: FlexAlign)
    fun getAlignItems(): FlexAlign
    fun setAlignItems(alignItems: FlexAlign)
    fun setAlignSelf(alignSelf: FlexAlign)
    fun getAlignSelf(): FlexAlign
    fun setWrap(flexWrap: FlexWrap)
    fun setOverflow(overflow: FlexOverflow)
    fun getOverflow(): FlexOverflow
    fun getData(): Any?
    fun setData(data: Any?)
    fun setDebugData(key: String, data: String)
    /**
     * Only meaningful for nodes that size themselves from content; isMeasureDefined reports
     * whether one has been set.
     */
    fun setMeasureFunction(measureFunction: MeasureFunction)
    fun setStyleBackgroundColor(color: String)
    fun setStyleWidthPercent(value: Float)
    fun setStyleHeightPercent(value: Float)
    fun calculateLayout()
    fun destroy()
    fun setPositionType(position: FlexPositionType)
    fun getPositionType(): FlexPositionType
    var originIgnorePadding: Boolean
    fun setBoxSizing(value: CSSBoxSizing)
    fun getBoxSizing(): CSSBoxSizing
    fun setDisplay(display: FlexNodeStyle.Display)
    fun getDisplay(): FlexNodeStyle.Display
    fun isDirty(): Boolean
    fun isDescendantDirty(): Boolean
    fun getLayoutDirection(): FlexDirection?
    fun getStyleDirection(): FlexDirection?
    fun valuesEqual(f1: Float, f2: Float): Boolean
    fun markLayoutSeen()
    fun hasNewLayout(): Boolean
}
