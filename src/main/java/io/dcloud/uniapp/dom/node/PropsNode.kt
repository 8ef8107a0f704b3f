/*
 * Turns style entries into flex-node setter calls: updateProps picks a branch per key, and the
 * private helpers below send each parsed FlexValue to the point, percent or auto setter that
 * matches its unit. Edge-specific keys take their Edge from the key text, so marginLeft and
 * borderLeftWidth both reach EDGE_LEFT. Auto and unreadable values carry NaN, so a helper with no
 * auto branch passes NaN on to the point setter.
 */
package io.dcloud.uniapp.dom.node

import io.dcloud.uniapp.dom.CssPropsValueParse
import io.dcloud.uniapp.dom.flexbox.CSSBoxSizing
import io.dcloud.uniapp.dom.flexbox.CssBorderStyle
import io.dcloud.uniapp.dom.flexbox.FlexAlign
import io.dcloud.uniapp.dom.flexbox.FlexBoxConfig
import io.dcloud.uniapp.dom.flexbox.FlexCSSDirection
import io.dcloud.uniapp.dom.flexbox.FlexDirection
import io.dcloud.uniapp.dom.flexbox.FlexJustify
import io.dcloud.uniapp.dom.flexbox.FlexNode
import io.dcloud.uniapp.dom.flexbox.FlexNodeStyle.Display
import io.dcloud.uniapp.dom.flexbox.FlexNodeStyle.Edge
import io.dcloud.uniapp.dom.flexbox.FlexOverflow
import io.dcloud.uniapp.dom.flexbox.FlexPositionType
import io.dcloud.uniapp.dom.flexbox.FlexValue
import io.dcloud.uniapp.dom.flexbox.FlexWrap
import io.dcloud.uniapp.dom.flexbox.cssEnum
import io.dcloud.uniapp.util.UniUtil

/**
 * Maps the CSS properties that drive layout (camelCased keys, lengths through UniUtil into device
 * px) onto the flex node. A null value resets the property to its default.
 */
open class PropsNode(level: FlexNode.Level) : FlexNode(level) {

    /** "absolute" (or "fixed") takes the node out of the flow; anything else is relative. */
    var position: String
        get() = if (getPositionType() == FlexPositionType.ABSOLUTE) "absolute" else "relative"
        set(value) = setPositionType(
            if (value == "absolute" || value == "fixed") FlexPositionType.ABSOLUTE else FlexPositionType.RELATIVE
        )

    /**
     * Returns true when the key is consumed here. Border, display, overflow, position and
     * background keys also return false after setting the layout value, so they reach the
     * component too; keys that do not concern layout return false.
     */
    open fun updateProps(key: String, value: Any?, componentProps: MutableMap<String, Any?>?): Boolean {
        // Enum parsers get this trimmed, lowercased text, so " Row" and "row" read alike; a null
        // value gives the empty string.
        val str = value?.toString()?.trim()?.lowercase() ?: ""
        // Edge keys are cut down to their side name: "marginLeft".substring(6) and
        // "paddingTop".substring(7) give "Left" and "Top", and "borderBottomStyle".substring(6, 17
        // - 5) gives "Bottom"; edge() then uppercases that name.
        when (key) {
            "width" -> size(value, ::setStyleWidth, ::setStyleWidthPercent)
            "height" -> size(value, ::setStyleHeight, ::setStyleHeightPercent)
            "minWidth" -> setStyleMinWidth(point(value))
            "minHeight" -> setStyleMinHeight(point(value))
            "maxWidth" -> setStyleMaxWidth(point(value))
            "maxHeight" -> setStyleMaxHeight(point(value))
            "flex" -> if (value == null) {
                // A removed flex shorthand puts back the same grow and shrink that a new
                // FlexNodeStyle starts with.
                setFlexGrow(0f)
                setFlexShrink(1f)
                setFlexBasis(Float.NaN)
            } else CssPropsValueParse.parseFlex(value, ::setFlexGrow, ::setFlexShrink, ::basis)
            "flexGrow" -> setFlexGrow(UniUtil.getFloat(value, 0f))
            "flexShrink" -> setFlexShrink(UniUtil.getFloat(value, 1f))
            "flexBasis" -> basis(flexValue(value))
            "flexDirection" -> setFlexDirection(FlexCSSDirection.fromString(str, FlexBoxConfig.defaultDirection))
            "flexWrap" -> setWrap(FlexWrap.fromString(str, FlexBoxConfig.defaultWrap))
            "flexFlow" -> if (value == null) {
                // The default direction is read when this runs, so a reset follows whatever the
                // app config last set.
                setFlexDirection(FlexBoxConfig.defaultDirection)
                setWrap(FlexBoxConfig.defaultWrap)
            } else CssPropsValueParse.parseFlexFlow(value, ::setFlexDirection, ::setWrap)
            "justifyContent" -> setJustifyContent(FlexJustify.fromString(str, FlexJustify.FLEX_START))
            "alignItems" -> setAlignItems(FlexAlign.fromString(str, FlexAlign.STRETCH))
            "alignSelf" -> setAlignSelf(FlexAlign.fromString(str, FlexAlign.AUTO))
            "alignContent" -> setAlignContent(FlexAlign.fromString(str, FlexAlign.FLEX_START))
            "margin" -> edges(value, ::margin)
            "marginLeft", "marginTop", "marginRight", "marginBottom" -> margin(edge(key.substring(6)), flexValue(value))
            "padding" -> edges(value, ::padding)
            "paddingLeft", "paddingTop", "paddingRight", "paddingBottom" -> padding(edge(key.substring(7)), flexValue(value))
            "left", "top", "right", "bottom" -> {
                // Auto and unreadable values both carry NaN here, so both reach setPosition as
                // NaN.
                val v = flexValue(value)
                if (v.unit == FlexValue.Unit.PERCENT) setPositionPercent(edge(key), v.value) else setPosition(edge(key), v.value)
            }
            "boxSizing" -> setBoxSizing(cssEnum(str, CSSBoxSizing.BORDER_BOX))
            "direction" -> setDirection(cssEnum(str, FlexDirection.INHERIT))
            "borderWidth" -> border(Edge.EDGE_ALL, value)
            "borderLeftWidth", "borderTopWidth", "borderRightWidth", "borderBottomWidth" ->
                border(edge(key.substring(6, key.length - 5)), value)
            "borderStyle" -> setBorderStyle(Edge.EDGE_ALL, cssEnum(str, CssBorderStyle.SOLID))
            "borderLeftStyle", "borderTopStyle", "borderRightStyle", "borderBottomStyle" ->
                setBorderStyle(edge(key.substring(6, key.length - 5)), cssEnum(str, CssBorderStyle.SOLID))
            "display" -> setDisplay(if (str == "none") Display.DISPLAY_NONE else Display.DISPLAY_FLEX)
            "overflow" -> setOverflow(cssEnum(str, FlexOverflow.VISIBLE))
            "position" -> position = str
            "backgroundColor" -> setStyleBackgroundColor(str)
            else -> return false
        }
        // Keys that fall through to else have already returned false, so only handled keys get
        // here; for example "marginTop" gives true, while "borderTopWidth" and "borderStyle" give
        // false because they start with "border".
        return !key.startsWith("border") && key != "display" && key != "overflow" && key != "position" &&
                key != "backgroundColor"
    }

    /** "Left" or "left" to its edge. */
    private fun edge(side: String) = Edge.valueOf("EDGE_" + side.uppercase())

    /** Lengths in device px; "auto" kept as auto, anything unreadable undefined. */
    private fun flexValue(value: Any?) =
        if (value is String && value.trim() == "auto") FlexValue.auto() else UniUtil.value2FlexValue(value, Float.NaN)

    /** px only: a percent or auto is NaN. */
    private fun point(value: Any?) = flexValue(value).let { if (it.unit == FlexValue.Unit.POINT) it.value else Float.NaN }

    /**
     * Shared by width and height, and given the setter pair for that axis.
     */
    private fun size(value: Any?, point: (Float) -> Unit, percent: (Float) -> Unit) {
        val v = flexValue(value)
        // Anything that is not a percent, including auto and undefined, reaches the point setter
        // with a NaN value.
        if (v.unit == FlexValue.Unit.PERCENT) percent(v.value) else point(v.value)
    }

    /**
     * Also handed to parseFlex as the callback for the basis part of the flex shorthand.
     */
    private fun basis(v: FlexValue) {
        if (v.unit == FlexValue.Unit.PERCENT) setFlexBasisPercent(v.value) else setFlexBasis(v.value)
    }

    /**
     * Margin is the only box property here with an auto branch, so "margin: 0 auto" can center a
     * node.
     */
    private fun margin(e: Edge, v: FlexValue) = when (v.unit) {
        FlexValue.Unit.PERCENT -> setMarginPercent(e, v.value)
        // setMarginAuto takes no value, since AUTO holds NaN.
        FlexValue.Unit.AUTO -> setMarginAuto(e)
        else -> setMargin(e, v.value)
    }

    /**
     * Padding has no auto branch, so "auto" reaches setPadding as NaN.
     */
    private fun padding(e: Edge, v: FlexValue) {
        if (v.unit == FlexValue.Unit.PERCENT) setPaddingPercent(e, v.value) else setPadding(e, v.value)
    }

    /** The CSS box shorthand (1 to 4 values); parseEdge reads lengths, "auto" parts are read here. */
    private fun edges(value: Any?, set: (Edge, FlexValue) -> Unit) {
        // Non-strings and strings without "auto" go to parseEdge; a null value becomes 0, which
        // sets zero edges.
        if (value !is String || !value.contains("auto")) return CssPropsValueParse.parseEdge(value ?: 0, set)
        // Missing parts follow the CSS box shorthand: with "0 auto", top and bottom take t[0] (0),
        // and right and left take t[1] (auto); parts after the fourth are ignored.
        val t = value.trim().split(Regex("\\s+")).map { flexValue(it) }
        set(Edge.EDGE_TOP, t[0])
        set(Edge.EDGE_RIGHT, t.getOrElse(1) { t[0] })
        set(Edge.EDGE_BOTTOM, t.getOrElse(2) { t[0] })
        set(Edge.EDGE_LEFT, t.getOrElse(3) { t.getOrElse(1) { t[0] } })
    }

    /**
     * e is EDGE_ALL for borderWidth, which writes every edge slot.
     */
    private fun border(e: Edge, value: Any?) {
        // A null width resets the edge to 0; otherwise every width that parseBorderWidth reads is
        // applied to edge e.
        if (value == null) setBorder(e, 0f) else CssPropsValueParse.parseBorderWidth(value) { setBorder(e, it) }
    }
}
