/*
 * Lays out a tree of nodes with a flexbox algorithm. Style setters write into a FlexNodeStyle and
 * mark nodes dirty. calculateLayout bumps the global pass counter and calls layout recursively. A
 * measuring call (perform false) only sizes a node and is cached for the pass; a placing call also
 * records owner sizes and positions the children. A node with a measure function is sized on its
 * content box. Any other node runs layoutChildren, which sizes, wraps, flexes and aligns the
 * in-flow children, then places absolute ones against the padding box. setLayout commits each
 * result.
 */
package io.dcloud.uniapp.dom.flexbox

import io.dcloud.uniapp.dom.flexbox.FlexMeasureMode.AT_MOST
import io.dcloud.uniapp.dom.flexbox.FlexMeasureMode.EXACTLY
import io.dcloud.uniapp.dom.flexbox.FlexMeasureMode.UNDEFINED
import io.dcloud.uniapp.dom.flexbox.FlexNodeStyle.Display.DISPLAY_NONE
import io.dcloud.uniapp.dom.flexbox.FlexNodeStyle.Edge
import kotlin.math.max
import kotlin.math.min

/** Bumped by every calculateLayout: the measure results a node caches hold for one pass only. */
private var layoutPass = 0

/**
 * NaN, which stands for unset or unresolvable here, becomes 0; used for margins, padding, offsets
 * and measured sizes.
 */
private fun Float.orZero() = if (isNaN()) 0f else this

/** AT_MOST for a bound, UNDEFINED without one. */
private fun atMost(v: Float) = if (v.isNaN()) UNDEFINED else AT_MOST

/**
 * One node of the flexbox tree: its style, its children and its last layout. Layout values are
 * border-box sizes and offsets from the parent's border-box origin, in device px, NaN until the
 * node is first laid out.
 *
 * Dirty protocol: a setter that changes a value, a child added or removed and a new measure
 * function mark the node dirty and its ancestors descendant-dirty; calculateLayout clears both in
 * its subtree and flags hasNewLayout on each node whose box changed.
 */
open class FlexNode(@Suppress("UNUSED_PARAMETER") level: Level = Level.DEFALUT) : FlexNodeAPI<FlexNode> {
    enum class Level { DEFALUT }

    /**
     * Set by addChildAt and cleared by removeChildAt; dirty() and getLayoutDirection walk up
     * through it, and calculateLayout reads the parent's last layout from it.
     */
    var mParent: FlexNode? = null
    private val mChildren = ArrayList<FlexNode>()
    /**
     * Per-edge arrays are indexed by edge ordinal, with 0 and 2 horizontal and 1 and 3 vertical,
     * so axis a has its edges at a and a + 2; per-axis arrays use 0 for width and 1 for height.
     */
    private val s = FlexNodeStyle()
    private var measureFunction: FlexNodeAPI.MeasureFunction? = null
    private var destroyed = false
    private var dirtyFlag = true
    private var descendantDirty = false
    /**
     * Raised by setLayout when the box changes and lowered only by markLayoutSeen.
     */
    private var newLayout = false
    private var lx = Float.NaN
    private var ly = Float.NaN
    private var lw = Float.NaN
    private var lh = Float.NaN

    /** Border-box size from the last layout call, by axis. */
    private val ms = FloatArray(2)

    /** The parent's content size at the last layout, against which percent edges resolve. */
    private var ownerW = Float.NaN
    private var ownerH = Float.NaN
    /**
     * The layoutPass the cache was filled in; on a mismatch, layout empties the cache before use.
     */
    private var cachePass = -1
    /**
     * Each entry has eight floats: the six inputs of a measuring call (offered width, width mode
     * ordinal, offered height, height mode ordinal, owner width and height), then the resulting
     * border-box width and height.
     */
    private val cache = ArrayList<FloatArray>()

    /**
     * JvmName keeps these property getters from clashing on the JVM with the interface methods of
     * the same names, such as getLayoutX.
     */
    @get:JvmName("layoutXProp")
    val layoutX: Float get() = lx
    @get:JvmName("layoutYProp")
    val layoutY: Float get() = ly
    @get:JvmName("layoutWidthProp")
    val layoutWidth: Float get() = lw
    @get:JvmName("layoutHeightProp")
    val layoutHeight: Float get() = lh
    @get:JvmName("childCountProp")
    val childCount: Int get() = mChildren.size
    @get:JvmName("isDescendantDirtyProp")
    val isDescendantDirty: Boolean get() = descendantDirty

    /** Free slot for the owner, e.g. a text node's built Layout. */
    @get:JvmName("dataProp")
    @set:JvmName("setDataProp")
    var data: Any? = null

    @get:JvmName("flexDirectionProp")
    @set:JvmName("setFlexDirectionProp")
    var flexDirection: FlexCSSDirection
        get() = s.direction
        set(value) = setFlexDirection(value)

    /** The one live child list; DomNode exposes it as childNodes and children. */
    fun getMChildren(): MutableList<FlexNode> = mChildren

    open fun isDestroy() = destroyed

    override val parent: FlexNode? get() = mParent

    override fun removeChildAt(index: Int): FlexNode {
        val child = mChildren.removeAt(index)
        child.mParent = null
        dirty()
        return child
    }

    /**
     * mParent is set before child.dirty(), so the child's mark carries descendant-dirty up through
     * this node and its ancestors.
     */
    override fun addChildAt(child: FlexNode, index: Int) {
        mChildren.add(index, child)
        child.mParent = this
        child.dirty()
        dirty()
    }

    override fun getChildAt(i: Int) = mChildren[i]
    override fun indexOf(child: FlexNode) = mChildren.indexOf(child)
    override fun getChildCount() = mChildren.size

    /**
     * Compares with equals, so setting a value the style already holds marks nothing dirty.
     */
    private inline fun <T> upd(old: T, value: T, set: (T) -> Unit) {
        if (old != value) {
            set(value)
            dirty()
        }
    }

    /**
     * Ordinal 4 means all four edges. The call is then a no-op only if all four already hold the
     * value; otherwise it fills them. E.g. margins 8, 8, 8, 0 set to 8 on all edges are all
     * written, and the node goes dirty.
     */
    private fun <T> setEdge(values: Array<T>, edge: Edge, value: T) {
        val i = edge.ordinal
        if (if (i == 4) values.all { it == value } else values[i] == value) return
        if (i == 4) values.fill(value) else values[i] = value
        dirty()
    }

    override fun setMarginPercent(edgeType: Edge, percent: Float) = setEdge(s.margin, edgeType, FlexValue.percent(percent))
    override fun setPaddingPercent(edgeType: Edge, percent: Float) = setEdge(s.padding, edgeType, FlexValue.percent(percent))
    override fun setPositionPercent(edgeType: Edge, percent: Float) = setEdge(s.position, edgeType, FlexValue.percent(percent))
    override fun setPosition(edgeType: Edge, value: Float) = setEdge(s.position, edgeType, FlexValue.point(value))
    override fun setMargin(edgeType: Edge, margin: Float) = setEdge(s.margin, edgeType, FlexValue.point(margin))
    override fun setMarginAuto(edgeType: Edge) = setEdge(s.margin, edgeType, FlexValue.auto())
    override fun setPadding(edgeType: Edge, padding: Float) = setEdge(s.padding, edgeType, FlexValue.point(padding))
    override fun setBorderStyle(edgeType: Edge, borderStyleString: CssBorderStyle) =
        setEdge(s.borderStyle, edgeType, borderStyleString)
    override fun setBorder(edgeType: Edge, border: Float) = setEdge(s.border, edgeType, border)

    /** Offsets: NaN when unset; percent resolves against the parent's content size of the last layout. */
    override fun getPosition(edgeType: Edge) =
        edgeValue(s.position[edgeType.ordinal], if (edgeType.ordinal % 2 == 0) ownerW else ownerH)

    /**
     * Percent margins and padding resolve against ownerW on both axes, and unset values read as 0.
     */
    override fun getMargin(edgeType: Edge) = edgeValue(s.margin[edgeType.ordinal], ownerW).orZero()
    override fun getPadding(edgeType: Edge) = edgeValue(s.padding[edgeType.ordinal], ownerW).orZero()
    override fun getBorderStyle(edgeType: Edge) = s.borderStyle[edgeType.ordinal]
    /**
     * Returns the stored width even when the edge's style is NONE; layout uses border(i), which
     * counts such an edge as 0.
     */
    override fun getBorder(edgeType: Edge) = s.border[edgeType.ordinal]

    /** Style sizes read back in px; NaN when auto or a percent. */
    override fun getStyleWidth() = s.size[0].let { if (it.unit == FlexValue.Unit.POINT) it.value else Float.NaN }
    /**
     * A NaN passed here is stored as a point value that still resolves to NaN in layout, so the
     * width acts as auto.
     */
    override fun setStyleWidth(styleWidth: Float) = upd(s.size[0], FlexValue.point(styleWidth)) { s.size[0] = it }
    override fun getStyleHeight() = s.size[1].let { if (it.unit == FlexValue.Unit.POINT) it.value else Float.NaN }
    override fun setStyleHeight(styleHeight: Float) = upd(s.size[1], FlexValue.point(styleHeight)) { s.size[1] = it }
    override fun setStyleWidthPercent(value: Float) = upd(s.size[0], FlexValue.percent(value)) { s.size[0] = it }
    override fun setStyleHeightPercent(value: Float) = upd(s.size[1], FlexValue.percent(value)) { s.size[1] = it }
    override fun getStyleMaxWidth() = s.maxSize[0]
    override fun getStyleMinWidth() = s.minSize[0]
    override fun getStyleMaxHeight() = s.maxSize[1]
    override fun getStyleMinHeight() = s.minSize[1]
    /**
     * Min and max are plain px, with NaN meaning none; clampSize adds padding and border to them
     * under content-box.
     */
    override fun setStyleMaxWidth(value: Float) = upd(s.maxSize[0], value) { s.maxSize[0] = it }
    override fun setStyleMinWidth(value: Float) = upd(s.minSize[0], value) { s.minSize[0] = it }
    override fun setStyleMaxHeight(value: Float) = upd(s.maxSize[1], value) { s.maxSize[1] = it }
    override fun setStyleMinHeight(value: Float) = upd(s.minSize[1], value) { s.minSize[1] = it }

    override fun getLayoutX() = lx
    override fun getLayoutY() = ly
    override fun getLayoutWidth() = lw
    override fun getLayoutHeight() = lh

    override fun setFlexDirection(cssFlexDirection: FlexCSSDirection) = upd(s.direction, cssFlexDirection) { s.direction = it }
    override fun getFlexDirection() = s.direction
    override fun getFlexShrink() = s.shrink
    override fun setFlexShrink(value: Float) = upd(s.shrink, value) { s.shrink = it }
    override fun getFlexGrow() = s.grow
    override fun setFlexGrow(value: Float) = upd(s.grow, value) { s.grow = it }

    /** The basis in px; NaN when auto or a percent. */
    override fun getFlexBasis() = s.basis.let { if (it.unit == FlexValue.Unit.POINT) it.value else Float.NaN }

    /** NaN means auto. */
    override fun setFlexBasis(value: Float) =
        upd(s.basis, if (value.isNaN()) FlexValue.auto() else FlexValue.point(value)) { s.basis = it }
    override fun setFlexBasisPercent(flexBasisPercent: Float) = upd(s.basis, FlexValue.percent(flexBasisPercent)) { s.basis = it }

    /** Like the CSS number form: grow n, shrink 1, basis 0%; a negative number is ignored. */
    override fun setFlex(flexNumber: Float) {
        if (flexNumber < 0f) return
        setFlexGrow(flexNumber)
        setFlexShrink(1f)
        setFlexBasisPercent(0f)
    }

    override fun setDirection(newDirection: FlexDirection) = upd(s.textDirection, newDirection) { s.textDirection = it }
    override fun getStyleDirection() = s.textDirection

    /** The style direction, INHERIT resolved through the ancestors (LTR at the root). */
    override fun getLayoutDirection(): FlexDirection? =
        if (s.textDirection != FlexDirection.INHERIT) s.textDirection else mParent?.getLayoutDirection() ?: FlexDirection.LTR

    override fun isMeasureDefined() = measureFunction != null
    override fun setMeasureFunction(measureFunction: FlexNodeAPI.MeasureFunction) {
        this.measureFunction = measureFunction
        dirty()
    }

    override fun setJustifyContent(justifyContent: FlexJustify) = upd(s.justify, justifyContent) { s.justify = it }
    override fun getJustifyContent() = s.justify
    override fun getAlignContent() = s.alignContent
    override fun setAlignContent(alignContent: FlexAlign) = upd(s.alignContent, alignContent) { s.alignContent = it }
    override fun getAlignItems() = s.alignItems
    override fun setAlignItems(alignItems: FlexAlign) = upd(s.alignItems, alignItems) { s.alignItems = it }
    override fun setAlignSelf(alignSelf: FlexAlign) = upd(s.alignSelf, alignSelf) { s.alignSelf = it }
    override fun getAlignSelf() = s.alignSelf
    override fun setWrap(flexWrap: FlexWrap) = upd(s.wrap, flexWrap) { s.wrap = it }
    override fun setOverflow(overflow: FlexOverflow) = upd(s.overflow, overflow) { s.overflow = it }
    override fun getOverflow() = s.overflow
    override fun setPositionType(position: FlexPositionType) = upd(s.positionType, position) { s.positionType = it }
    override fun getPositionType() = s.positionType
    override fun setBoxSizing(value: CSSBoxSizing) = upd(s.boxSizing, value) { s.boxSizing = it }
    override fun getBoxSizing() = s.boxSizing
    override fun setDisplay(display: FlexNodeStyle.Display) = upd(s.display, display) { s.display = it }
    override fun getDisplay() = s.display

    /**
     * Read by lead(): children, and absolute children without offsets, then start right after the
     * border.
     */
    override var originIgnorePadding: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                dirty()
            }
        }

    override fun getData() = data
    override fun setData(data: Any?) {
        this.data = data
    }

    override fun setDebugData(key: String, data: String) {
        (s.debugData ?: HashMap<String, String>().also { s.debugData = it })[key] = data
    }

    override fun setStyleBackgroundColor(color: String) {
        s.backgroundColor = color
    }

    /**
     * The walk stops at the first ancestor that is already descendant-dirty. That ancestor's own
     * ancestors are then already marked, since marks are added bottom-up and clean() clears whole
     * subtrees.
     */
    override fun dirty() {
        dirtyFlag = true
        var p = mParent
        while (p != null && !p.descendantDirty) {
            p.descendantDirty = true
            p = p.mParent
        }
    }

    override fun isDirty() = dirtyFlag
    override fun isDescendantDirty() = descendantDirty
    override fun valuesEqual(f1: Float, f2: Float) = FloatUtil.floatsEqual(f1, f2)
    override fun markLayoutSeen() {
        newLayout = false
    }

    override fun hasNewLayout() = newLayout

    /** Marks the node destroyed and drops its measure function and data; mParent is left to the owner. */
    override fun destroy() {
        destroyed = true
        measureFunction = null
        data = null
    }

    /**
     * Lays out this subtree. The root keeps its style size, else its current layout size (a size
     * that is neither is sized by its content), and its position: (0,0) without a parent.
     */
    override fun calculateLayout() {
        // A new pass number makes every node's measure cache stale, as its cachePass no longer
        // matches.
        layoutPass++
        val w = styleSize(0, Float.NaN, Float.NaN).let { if (it.isNaN()) lw else it }
        val h = styleSize(1, Float.NaN, Float.NaN).let { if (it.isNaN()) lh else it }
        val p = mParent
        // A non-root node's owner is the parent's content box from the parent's last layout;
        // percent padding resolves against the parent's ownerW on both axes.
        val ow = if (p == null) w else p.lw - p.pbSum(0, p.ownerW)
        val oh = if (p == null) h else p.lh - p.pbSum(1, p.ownerW)
        // Dirty flags do not gate this call: every node of the subtree is laid out again.
        layout(w, if (w.isNaN()) UNDEFINED else EXACTLY, h, if (h.isNaN()) UNDEFINED else EXACTLY, ow, oh, true)
        // The position from the parent's last placement is kept; before any placement, lx and ly
        // are NaN and become 0.
        setLayout(if (p == null) 0f else lx.orZero(), if (p == null) 0f else ly.orZero(), ms[0], ms[1])
        clean()
    }

    private fun clean() {
        dirtyFlag = false
        descendantDirty = false
        for (child in mChildren) child.clean()
    }

    private fun setLayout(x: Float, y: Float, w: Float, h: Float) {
        // Compared with FloatUtil.floatsEqual rather than ==, so hasNewLayout rises only when one
        // of the four values differs by that test.
        if (!FloatUtil.floatsEqual(lx, x) || !FloatUtil.floatsEqual(ly, y) ||
            !FloatUtil.floatsEqual(lw, w) || !FloatUtil.floatsEqual(lh, h)
        ) {
            lx = x
            ly = y
            lw = w
            lh = h
            newLayout = true
        }
    }

    /** px of a point, percent of owner; NaN for auto, undefined or a percent of an unknown size. */
    private fun edgeValue(v: FlexValue, owner: Float) = when (v.unit) {
        FlexValue.Unit.POINT -> v.value
        // E.g. 25% of an owner of 400 gives 100; an owner of NaN gives NaN.
        FlexValue.Unit.PERCENT -> owner * v.value / 100f
        else -> Float.NaN
    }

    private fun margin(i: Int, ow: Float) = edgeValue(s.margin[i], ow).orZero()
    private fun border(i: Int) = if (s.borderStyle[i] == CssBorderStyle.NONE) 0f else s.border[i]
    private fun pb(i: Int, ow: Float) = edgeValue(s.padding[i], ow).orZero() + border(i)
    /**
     * Axis 0 sums the two horizontal edges, axis 1 the two vertical ones.
     */
    private fun pbSum(axis: Int, ow: Float) = pb(axis, ow) + pb(axis + 2, ow)

    /** Where children start on edge i: border and padding, the border alone under originIgnorePadding. */
    private fun lead(i: Int, ow: Float) = if (originIgnorePadding) border(i) else pb(i, ow)

    /** The style size on an axis as a border-box size, NaN when auto. */
    private fun styleSize(axis: Int, owner: Float, ow: Float): Float {
        val v = edgeValue(s.size[axis], owner)
        // Under content-box, padding and border are added: width 100, padding 10 per side and
        // border 1 per side give 122; NaN stays NaN.
        return if (s.boxSizing == CSSBoxSizing.CONTENT_BOX) v + pbSum(axis, ow) else v
    }

    /** Applies max, then min, then never less than padding and border. */
    private fun clampSize(axis: Int, v: Float, ow: Float): Float {
        // E.g. content-box with padding and border summing 20, maxSize 100 and v 150 gives
        // min(150, 120) = 120, and the result is never below 20.
        val box = if (s.boxSizing == CSSBoxSizing.CONTENT_BOX) pbSum(axis, ow) else 0f
        var r = v
        if (!s.maxSize[axis].isNaN()) r = min(r, s.maxSize[axis] + box)
        if (!s.minSize[axis].isNaN()) r = max(r, s.minSize[axis] + box)
        return max(r, pbSum(axis, ow))
    }

    private fun align(p: FlexNode) = if (s.alignSelf == FlexAlign.AUTO) p.s.alignItems else s.alignSelf

    /** x += left, else -right; y += top, else -bottom. */
    private fun relOffset(axis: Int, owner: Float): Float {
        val lo = edgeValue(s.position[axis], owner)
        if (!lo.isNaN()) return lo
        // A start offset wins; an end offset shifts the other way, and with neither set the offset
        // is 0.
        return -edgeValue(s.position[axis + 2], owner).orZero()
    }

    /** Lays out a child with its sizes given along this node's main and cross axes. */
    private fun FlexNode.layoutAxes(
        main: Int, mv: Float, mm: FlexMeasureMode, cv: Float, cm: FlexMeasureMode, owners: FloatArray, perform: Boolean
    ) = if (main == 0) layout(mv, mm, cv, cm, owners[0], owners[1], perform)
    else layout(cv, cm, mv, mm, owners[0], owners[1], perform)

    /**
     * Sizes this node (border box, into ms) for the offered size and mode per axis; ow/oh are the
     * parent's content size. With perform, also places the children (setLayout on each).
     */
    private fun layout(
        aw: Float, wm: FlexMeasureMode, ah: Float, hm: FlexMeasureMode, ow: Float, oh: Float, perform: Boolean
    ) {
        val key = floatArrayOf(aw, wm.ordinal.toFloat(), ah, hm.ordinal.toFloat(), ow, oh, 0f, 0f)
        // The first call of a pass empties the cache. Later in the pass only measuring calls read
        // it, so a placing call always recomputes and sets child positions.
        if (cachePass != layoutPass) {
            cachePass = layoutPass
            cache.clear()
        } else if (!perform) {
            for (k in cache) {
                if ((0..5).all { FloatUtil.floatsEqual(k[it], key[it]) }) {
                    ms[0] = k[6]
                    ms[1] = k[7]
                    return
                }
            }
        }
        // Only placing calls record the owner size used by getPosition, getMargin and getPadding.
        if (perform) {
            ownerW = ow
            ownerH = oh
        }
        val avail = floatArrayOf(aw, ah)
        val mode = arrayOf(wm, hm)
        val owner = floatArrayOf(ow, oh)
        // EXACTLY takes the offer as the border-box size; otherwise the size is the style size
        // clamped, or NaN when auto, to be found from content.
        val size = FloatArray(2) { a ->
            if (mode[a] == EXACTLY) avail[a]
            else styleSize(a, owner[a], ow).let { if (it.isNaN()) it else clampSize(a, it, ow) }
        }
        val mf = measureFunction
        // A hidden node is 0 by 0, and its children are not visited.
        if (s.display == DISPLAY_NONE) {
            size.fill(0f)
        } else if (mf != null) {
            // A leaf: the measure function gets the content box, its result gets padding and border back.
            val inner = FloatArray(2)
            // E.g. a width offered AT_MOST 200, with padding and border summing 20, gives the
            // function 180 AT_MOST; a result of 150 makes the width 170 after clamping.
            val innerMode = Array(2) { a ->
                val pbs = pbSum(a, ow)
                if (!size[a].isNaN()) {
                    inner[a] = max(0f, size[a] - pbs)
                    EXACTLY
                } else {
                    inner[a] = if (mode[a] == AT_MOST) max(0f, avail[a] - pbs) else Float.NaN
                    atMost(inner[a])
                }
            }
            val r = mf.measure(this, inner[0], innerMode[0], inner[1], innerMode[1])
            // A size already known keeps its value whatever the function returns; a NaN result
            // counts as 0.
            if (size[0].isNaN()) size[0] = clampSize(0, FlexOutput.getWidth(r).orZero() + pbSum(0, ow), ow)
            if (size[1].isNaN()) size[1] = clampSize(1, FlexOutput.getHeight(r).orZero() + pbSum(1, ow), ow)
        } else {
            layoutChildren(size, avail, mode, ow, perform)
        }
        ms[0] = size[0]
        ms[1] = size[1]
        if (!perform) {
            // The cache is emptied once it holds more than 16 entries, so it never holds more than
            // 17.
            if (cache.size > 16) cache.clear()
            key[6] = size[0]
            key[7] = size[1]
            cache.add(key)
        }
    }

    /**
     * Working state of one in-flow child during one layoutChildren call: main is its main size,
     * cross its measured cross size, and stretch whether it fills the line's cross size.
     */
    private class Item(val n: FlexNode) {
        /** Resolved margins and which of them are auto, by edge ordinal. */
        val m = FloatArray(4)
        val autoM = BooleanArray(4)
        var stretch = false
        var main = 0f
        var cross = 0f
    }

    /** The flex algorithm for a container; size holds the known sizes (NaN = auto) and is completed. */
    private fun layoutChildren(size: FloatArray, avail: FloatArray, mode: Array<FlexMeasureMode>, ow: Float, perform: Boolean) {
        // Row directions lay children along x (axis 0), column directions along y.
        val main = if (s.direction == FlexCSSDirection.ROW || s.direction == FlexCSSDirection.ROW_REVERSE) 0 else 1
        val cross = 1 - main
        val pbs = FloatArray(2) { pbSum(it, ow) }
        val inner = FloatArray(2) { size[it] - pbs[it] }
        // What children may fill per axis: the content size when known, else the AT_MOST offer
        // minus padding and border, else NaN for no limit.
        val bound = FloatArray(2) { a ->
            if (!size[a].isNaN()) inner[a] else if (mode[a] == AT_MOST) max(0f, avail[a] - pbs[a]) else Float.NaN
        }
        // A scroll container leaves its main axis unbounded for the children.
        val scroll = s.overflow == FlexOverflow.SCROLL
        val owners = FloatArray(2) { a -> if (a == main && scroll) Float.NaN else inner[a] }
        val cw = owners[0]
        val singleLine = s.wrap == FlexWrap.NOWRAP

        // Sizes a child without placing it: stretched to the known cross size, else bounded by it.
        fun measure(it: Item, mv: Float, mm: FlexMeasureMode, stretch: Boolean) {
            val mc = it.m[cross] + it.m[cross + 2]
            // Stretch needs a known cross size; without one, the child is offered the bound
            // AT_MOST, or UNDEFINED when there is no bound.
            if (stretch && !inner[cross].isNaN()) it.n.layoutAxes(main, mv, mm, max(0f, inner[cross] - mc), EXACTLY, owners, false)
            else it.n.layoutAxes(main, mv, mm, max(0f, bound[cross] - mc), atMost(bound[cross]), owners, false)
        }

        // Hypothetical main sizes of the in-flow children.
        val items = ArrayList<Item>()
        for (c in mChildren) {
            // Hidden children get a 0 by 0 box when placing and take no space.
            if (c.s.display == DISPLAY_NONE) {
                if (perform) c.setLayout(0f, 0f, 0f, 0f)
                continue
            }
            // Absolute children take no space in lines; they are placed after the flow.
            if (c.s.positionType == FlexPositionType.ABSOLUTE) continue
            val it = Item(c)
            for (e in 0..3) {
                it.autoM[e] = c.s.margin[e].unit == FlexValue.Unit.AUTO
                it.m[e] = c.margin(e, cw)
            }
            // Stretch requires align stretch, an auto cross size and no auto cross margin.
            it.stretch = c.align(this) == FlexAlign.STRETCH && c.styleSize(cross, owners[cross], cw).isNaN() &&
                    !it.autoM[cross] && !it.autoM[cross + 2]
            // flex-basis comes first, then the main style size, then the measured content size.
            // E.g. flex: 1 sets basis 0%, which gives 0 against an owner of 300 but NaN when the
            // owner is unknown.
            var base = c.edgeValue(c.s.basis, owners[main])
            if (base.isNaN()) base = c.styleSize(main, owners[main], cw)
            if (base.isNaN()) {
                measure(it, Float.NaN, UNDEFINED, it.stretch)
                base = c.ms[main]
            }
            it.main = c.clampSize(main, base, cw)
            items.add(it)
        }

        // Lines: a new one only when wrapping and the next child would pass the bound.
        fun outerMain(line: List<Item>) = line.fold(0f) { acc, it -> acc + it.main + it.m[main] + it.m[main + 2] }
        // A NaN limit never causes a break, since comparisons with NaN are false, so single-line,
        // scroll and unbounded containers keep one line.
        val breakAt = if (singleLine || scroll) Float.NaN else bound[main]
        val lines = ArrayList<ArrayList<Item>>()
        var sum = 0f
        for (it in items) {
            val outer = it.main + it.m[main] + it.m[main + 2]
            // A line breaks only when it is non-empty, so an item larger than the bound still gets
            // a line; 0.001 absorbs rounding. E.g. bound 300 and items of 120, 120 and 120 give
            // lines of two and one.
            if (lines.isEmpty() || (lines.last().isNotEmpty() && sum + outer > breakAt + 0.001f)) {
                lines.add(ArrayList())
                sum = 0f
            }
            lines.last().add(it)
            sum += outer
        }
        if (size[main].isNaN()) {
            // An auto main size is the longest line plus padding and border, capped at an AT_MOST
            // offer; with no items it is just padding and border.
            var v = (lines.maxOfOrNull { outerMain(it) } ?: 0f) + pbs[main]
            if (mode[main] == AT_MOST) v = min(v, avail[main])
            size[main] = clampSize(main, v, ow)
        }
        val innerMain = size[main] - pbs[main]

        // Grow or shrink each line into the container, then size the cross axis.
        for (line in lines) {
            // A scroll container has no free space to hand out, so its children keep their base
            // sizes.
            val free = if (scroll) 0f else innerMain - outerMain(line)
            if (free > 0f) {
                val grow = line.fold(0f) { acc, it -> acc + it.n.s.grow }
                // Grow factors summing below 1 share out only that fraction: grows of 0.25 and
                // 0.25 with free space 100 add 25 each and leave 50.
                if (grow > 0f) for (it in line) it.main += free * it.n.s.grow / max(grow, 1f)
            } else if (free < 0f) {
                val shrink = line.fold(0f) { acc, it -> acc + it.n.s.shrink }
                val scaled = line.fold(0f) { acc, it -> acc + it.n.s.shrink * it.main }
                // Shrink is weighted by shrink times base size: free space of -60 with items 200
                // and 100 at shrink 1 makes them lose 40 and 20. Shrink factors summing below 1
                // remove only that share.
                if (scaled > 0f) for (it in line) it.main += free * min(shrink, 1f) * it.n.s.shrink * it.main / scaled
            }
            for (it in line) {
                val c = it.n
                // Clamping after flexing does not pass the difference on to the other items of the
                // line.
                it.main = c.clampSize(main, it.main, cw)
                // Measuring stretches only in a single-line container, whose line cross size is
                // the container's; wrapped lines stretch at placement.
                measure(it, it.main, EXACTLY, it.stretch && singleLine)
                it.cross = c.ms[cross]
            }
        }
        val lineCross = FloatArray(lines.size) { l -> lines[l].maxOf { it.cross + it.m[cross] + it.m[cross + 2] } }
        if (size[cross].isNaN()) {
            var v = lineCross.sum() + pbs[cross]
            if (mode[cross] == AT_MOST) v = min(v, avail[cross])
            size[cross] = clampSize(cross, v, ow)
        }
        val innerCross = size[cross] - pbs[cross]
        // A single line spans the whole content cross size, so, e.g., align-items center centers
        // against the container.
        if (singleLine && lines.isNotEmpty()) lineCross[0] = innerCross
        if (!perform) return

        // align-content spreads the lines of a wrapping container.
        var crossPos = 0f
        var crossGap = 0f
        if (!singleLine) {
            val extra = innerCross - lineCross.sum()
            val n = lines.size
            when (s.alignContent) {
                FlexAlign.FLEX_END -> crossPos = extra
                FlexAlign.CENTER -> crossPos = extra / 2
                // E.g. extra 60 over 3 lines: SPACE_BETWEEN gives gaps of 30; SPACE_AROUND gives
                // gaps of 20 and a start of 10.
                FlexAlign.SPACE_BETWEEN -> if (extra > 0f && n > 1) crossGap = extra / (n - 1)
                FlexAlign.SPACE_AROUND -> if (extra > 0f) {
                    crossGap = extra / n
                    crossPos = crossGap / 2
                }
                FlexAlign.STRETCH -> if (extra > 0f) for (l in lineCross.indices) lineCross[l] += extra / n
                else -> {}
            }
        }

        // Place the children; reverse directions count from the end edge and mirror.
        val revMain = s.direction == FlexCSSDirection.ROW_REVERSE || s.direction == FlexCSSDirection.COLUMN_REVERSE
        val revCross = s.wrap == FlexWrap.WRAP_REVERSE
        // In a reverse direction the end edges lead, both for margins and for the padding the
        // first child starts after.
        val mStart = if (revMain) main + 2 else main
        val mEnd = if (revMain) main else main + 2
        val cStart = if (revCross) cross + 2 else cross
        val cEnd = if (revCross) cross else cross + 2
        crossPos += lead(cStart, ow)
        for ((l, line) in lines.withIndex()) {
            var remaining = innerMain - outerMain(line)
            if (scroll) remaining = max(0f, remaining)
            // Auto main margins take the positive free space in equal shares and leave none for
            // justify; e.g. one item with both auto margins and 100 remaining gets 50 on each
            // side.
            val autos = line.sumOf { (if (it.autoM[main]) 1 else 0) + (if (it.autoM[main + 2]) 1 else 0) }
            var autoSize = 0f
            if (autos > 0) {
                autoSize = max(0f, remaining) / autos
                remaining = 0f
            }
            val n = line.size
            var pos = lead(mStart, ow)
            var gap = 0f
            when (s.justify) {
                FlexJustify.FLEX_END -> pos += remaining
                FlexJustify.CENTER -> pos += remaining / 2
                FlexJustify.SPACE_BETWEEN -> if (remaining > 0f && n > 1) gap = remaining / (n - 1)
                FlexJustify.SPACE_AROUND -> if (remaining > 0f) {
                    gap = remaining / n
                    pos += gap / 2
                } else pos += remaining / 2
                // E.g. 90 remaining over 3 items: SPACE_EVENLY gives gaps and a start of 22.5.
                // SPACE_AROUND and SPACE_EVENLY center the items when there is no positive space.
                FlexJustify.SPACE_EVENLY -> if (remaining > 0f) {
                    gap = remaining / (n + 1)
                    pos += gap
                } else pos += remaining / 2
                else -> {}
            }
            for (it in line) {
                val c = it.n
                pos += it.m[mStart] + if (it.autoM[mStart]) autoSize else 0f
                // Reverse mirrors the forward position inside the border box: size 300, position
                // 10 and an item of 50 give 240.
                val mainPos = if (revMain) size[main] - pos - it.main else pos
                pos += it.main + it.m[mEnd] + (if (it.autoM[mEnd]) autoSize else 0f) + gap
                val crossSize = if (it.stretch) c.clampSize(cross, lineCross[l] - it.m[cross] - it.m[cross + 2], cw) else it.cross
                c.layoutAxes(main, it.main, EXACTLY, crossSize, EXACTLY, owners, true)
                val rem = lineCross[l] - crossSize - it.m[cross] - it.m[cross + 2]
                val off = when {
                    // Auto cross margins win over alignment: both auto centers the item, and an
                    // auto start margin pushes it to the end. E.g. a line of 100, an item of 40
                    // and both margins auto give 30.
                    it.autoM[cStart] && it.autoM[cEnd] -> max(0f, rem) / 2
                    it.autoM[cStart] -> max(0f, rem)
                    it.autoM[cEnd] -> 0f
                    else -> when (c.align(this)) {
                        FlexAlign.CENTER -> rem / 2
                        FlexAlign.FLEX_END -> rem
                        else -> 0f
                    }
                }
                var crossP = crossPos + it.m[cStart] + off
                if (revCross) crossP = size[cross] - crossP - crossSize
                val xy = FloatArray(2)
                xy[main] = mainPos
                xy[cross] = crossP
                // Relative offsets move only this child's box; its siblings were placed as if it
                // were not offset. The size is the one from the placing call.
                c.setLayout(xy[0] + c.relOffset(0, owners[0]), xy[1] + c.relOffset(1, owners[1]), c.ms[0], c.ms[1])
            }
            crossPos += lineCross[l] + crossGap
        }

        // Absolute children: the containing block is the padding box.
        val cb = floatArrayOf(size[0] - border(0) - border(2), size[1] - border(1) - border(3))
        for (c in mChildren) {
            if (c.s.positionType != FlexPositionType.ABSOLUTE || c.s.display == DISPLAY_NONE) continue
            val m = FloatArray(4) { c.margin(it, cb[0]) }
            val lo = FloatArray(2) { a -> c.edgeValue(c.s.position[a], cb[a]) }
            val hi = FloatArray(2) { a -> c.edgeValue(c.s.position[a + 2], cb[a]) }
            val sz = FloatArray(2) { a ->
                var v = c.styleSize(a, cb[a], cb[0])
                // With both insets and an auto size, the child fills the space between them: width
                // 300, left 20, right 30 and no margins give 250.
                if (v.isNaN() && !lo[a].isNaN() && !hi[a].isNaN()) v = cb[a] - lo[a] - hi[a] - m[a] - m[a + 2]
                if (v.isNaN()) v else c.clampSize(a, v, cb[0])
            }
            // An unknown size is measured AT_MOST the padding box less margins, so the child
            // shrinks to its content.
            if (sz[0].isNaN() || sz[1].isNaN()) {
                val fit = FloatArray(2) { a -> if (sz[a].isNaN()) max(0f, cb[a] - m[a] - m[a + 2]) else sz[a] }
                val fm = Array(2) { a -> if (sz[a].isNaN()) AT_MOST else EXACTLY }
                c.layout(fit[0], fm[0], fit[1], fm[1], cb[0], cb[1], false)
                for (a in 0..1) if (sz[a].isNaN()) sz[a] = c.ms[a]
            }
            c.layout(sz[0], EXACTLY, sz[1], EXACTLY, cb[0], cb[1], true)
            val p = FloatArray(2) { a ->
                when {
                    // A start inset counts from the inner edge of the start border, and an end
                    // inset from the end border less the size. With neither, the child sits where
                    // content starts, plus its margin.
                    !lo[a].isNaN() -> border(a) + lo[a] + m[a]
                    !hi[a].isNaN() -> size[a] - border(a + 2) - hi[a] - m[a + 2] - sz[a]
                    else -> lead(a, ow) + m[a]
                }
            }
            c.setLayout(p[0], p[1], sz[0], sz[1])
        }
    }
}
