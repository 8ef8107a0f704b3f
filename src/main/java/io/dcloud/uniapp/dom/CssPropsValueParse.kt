/*
 * Turns raw CSS-style values for flexbox properties into calls on caller-supplied setters, so the
 * object keeps no node state of its own. parseFlex, parseFlexFlow and parseEdge act only on String
 * or Number input and skip anything else without calling a setter. parseBorderWidth and parseUnit
 * hand any value to UniUtil for conversion. The flex, flex-flow and edge shorthands are split on
 * spaces and fanned out into several setter calls.
 */
package io.dcloud.uniapp.dom

import io.dcloud.uniapp.dom.flexbox.FlexBoxConfig
import io.dcloud.uniapp.dom.flexbox.FlexCSSDirection
import io.dcloud.uniapp.dom.flexbox.FlexNodeStyle
import io.dcloud.uniapp.dom.flexbox.FlexValue
import io.dcloud.uniapp.dom.flexbox.FlexWrap
import io.dcloud.uniapp.util.UniUtil

object CssPropsValueParse {
    /**
     * Maps the flex shorthand onto grow, shrink and basis. The number of setters called depends on
     * the form: keywords set only grow and shrink, while numeric and length forms also set the
     * basis.
     */
    fun parseFlex(flex: Any?,growSetter:(Float)->Unit,shrinkSetter:(Float)->Unit,basisSetter:(FlexValue)->Unit) {
        try {
            if(flex is String){
                // The keywords leave the basis untouched, so a basis set earlier on the node stays
                // in effect.
                if ("auto".equals(flex.trim().lowercase())){
                    growSetter(1f)
                    shrinkSetter(1f)
                    return
                }else if("none".equals(flex.trim().lowercase())){
                    growSetter(0f)
                    shrinkSetter(0f)
                    return
                }else if("initial".equals(flex.trim().lowercase())){
                    growSetter(0f)
                    shrinkSetter(1f)
                    return
                }
                // split(" ") keeps empty parts, so a double space adds an empty element and
                // changes which size branch runs.
                val values=flex.trim().lowercase().split(" ")
                if(values.size==1){
                    try {
                        val valueData=values[0].toFloat()
                        // A negative number returns before any setter runs, so the node keeps its
                        // previous flex values.
                        if(valueData<0f) return
                        // For example, "3" gives grow 3, basis 0% and shrink 1.
                        growSetter(valueData)
                        basisSetter(FlexValue.percent(0f))
                        shrinkSetter(1f)
                    } catch (e: Exception) {
                        // a single value that is not a number may still be a flex-basis length
                        val basisValue=values[0].trim()
                        // Only px, rpx and % suffixes count as a basis here. Any other non-numeric
                        // word leaves every value unchanged.
                        if(basisValue.endsWith("px")||basisValue.endsWith("rpx")||basisValue.endsWith("%")){
                            growSetter(1f)
                            shrinkSetter(1f)
                            basisSetter(UniUtil.value2FlexValue(basisValue,0f))
                        }
                    }
                }else if(values.size==2){
                    // Grow is applied before the second part is parsed. If that part is neither a
                    // length nor a number, toFloat throws into the outer catch and grow stays set.
                    growSetter(values[0].toFloat())
                    val basisValue=values[1].trim()
                    // For example, "2 50%" gives grow 2, shrink 1 and basis 50%.
                    if(basisValue.endsWith("px")||basisValue.endsWith("rpx")||basisValue.endsWith("%")){
                        shrinkSetter(1f)
                        basisSetter(UniUtil.value2FlexValue(basisValue,0f))
                        return
                    }
                    // For example, "2 3" gives grow 2, shrink 3 and basis 0%.
                    shrinkSetter(basisValue.toFloat())
                    basisSetter(FlexValue.percent(0f))
                }else if(values.size==3){
                    growSetter(values[0].toFloat())
                    shrinkSetter(values[1].toFloat())
                    val basisValue=values[2].trim()
                    // Unlike the one- and two-part forms, the basis is converted with Float.NaN as
                    // the second argument rather than 0f. Four or more parts match no branch and
                    // set nothing.
                    basisSetter(UniUtil.value2FlexValue(basisValue,Float.NaN))
                }
            }else if(flex is Number){
                // A Number behaves like a single numeric string: negatives are ignored, otherwise
                // basis is 0% and shrink is 1.
                val floatValue=flex.toFloat()
                if(floatValue<0f) return
                growSetter(floatValue)
                shrinkSetter(1f)
                basisSetter(FlexValue.percent(0f))
            }
        } catch (e: Exception) {
            // Every parse failure ends here and is only printed. Setters that ran before the
            // failure are not undone.
            println("set flex${e} ")
        }
    }

    /**
     * The keywords medium, thin and thick are swapped for FlexBoxConfig constants before
     * conversion. Other strings pass on trimmed and lower-cased, and non-strings pass on
     * unchanged.
     */
    fun parseBorderWidth(value: Any?,borderSetter: (Float) -> Unit) {
        var borderWidth = value
        if (borderWidth is String) {
            borderWidth = borderWidth.trim().lowercase()
            when (borderWidth) {
                "medium" -> borderWidth = FlexBoxConfig.BORDER_WIDTH_MEDIUM
                "thin" -> borderWidth = FlexBoxConfig.BORDER_WIDTH_THIN
                "thick" -> borderWidth = FlexBoxConfig.BORDER_WIDTH_THICK
            }
        }
        // Whatever value2px cannot convert falls back to FlexBoxConfig.defaultBorderWidth, so the
        // setter is called for every input.
        borderSetter(UniUtil.value2px(borderWidth, FlexBoxConfig.defaultBorderWidth))
    }

    /**
     * Accepts direction and wrap in either order. A setter is called only when every given part is
     * recognised, and then both setters are called.
     */
    fun parseFlexFlow(value: Any?,directionSetter: (FlexCSSDirection) -> Unit, wrapSetter: (FlexWrap) -> Unit) {
        if (value is String) {
            val flexFlowTrim: String = value.trim().lowercase()
            val flexFlows: Sequence<String> = flexFlowTrim.splitToSequence(" ")
            // Empty parts are dropped only when the split yields more than two, so "row  wrap"
            // with two spaces still counts as two parts.
            val flexFlowParts: Sequence<String> = if (flexFlows.count() > 2) {
                flexFlows.filter { it.isNotEmpty() }
            } else {
                flexFlows
            }
            // Both parts must be valid: a valid direction paired with an invalid wrap sets
            // nothing.
            if (flexFlowParts.count() == 2) {
                val flexDirection = flexFlowParts.elementAt(0).trim()
                val flexWrap = flexFlowParts.elementAt(1).trim()
                val f1: FlexCSSDirection = FlexCSSDirection.fromString(flexDirection, FlexCSSDirection.INVALID)
                if (FlexCSSDirection.INVALID != f1) {
                    val w1: FlexWrap =
                        FlexWrap.fromString(flexWrap, FlexWrap.INVALID)
                    if (FlexWrap.INVALID != w1) {
                        directionSetter(f1)
                        wrapSetter(w1)
                    }
                } else {
                    // When the first part is not a direction, the pair is retried as wrap followed
                    // by direction.
                    val w2 = FlexWrap.fromString(flexDirection, FlexWrap.INVALID)
                    if (FlexWrap.INVALID != w2) {
                        val f2 = FlexCSSDirection.fromString(flexWrap, FlexCSSDirection.INVALID)
                        if (FlexCSSDirection.INVALID != f2) {
                            directionSetter(f2)
                            wrapSetter(w2)
                        }
                    }
                }
            } else if (flexFlowParts.count() == 1) {
                val data = flexFlowParts.elementAt(0).trim()
                val direction: FlexCSSDirection =
                    FlexCSSDirection.fromString(data, FlexCSSDirection.INVALID)
                if (FlexCSSDirection.INVALID != direction) {
                    directionSetter(direction)
                    // A lone direction resets wrap to the configured default, and a lone wrap
                    // resets direction. The effect matches a full shorthand.
                    wrapSetter(FlexBoxConfig.defaultWrap)
                } else {
                    val wrap = FlexWrap.fromString(data, FlexWrap.INVALID)
                    if (FlexWrap.INVALID != wrap) {
                        wrapSetter(wrap)
                        directionSetter(FlexBoxConfig.defaultFlexDirection)
                    }
                }
            }
        }
    }

    /**
     * A thin pass-through: UniUtil.value2FlexValue performs the conversion, and default is
     * forwarded as its fallback.
     */
    fun parseUnit(value: Any?,valueSetter:(FlexValue)->Unit, default: Float = 0f) {
        valueSetter(UniUtil.value2FlexValue(value, default))
    }

    /**
     * Expands a padding/margin-style shorthand into per-edge setter calls. Null and other types
     * set nothing.
     */
    fun parseEdge(edgeValue: Any?,valueSetter:(FlexNodeStyle.Edge,FlexValue)->Unit){
        if(edgeValue is Number){
            // A bare number applies to all edges as a point value after value2px conversion.
            valueSetter(FlexNodeStyle.Edge.EDGE_ALL, FlexValue.point(UniUtil.value2px(edgeValue)))
        }else if(edgeValue is String){
            // Empty parts are filtered, so repeated spaces are tolerated. An empty string gives
            // zero parts and sets nothing.
            val values=edgeValue.trim().lowercase().splitToSequence(" ").filter { it.isNotEmpty() }
            if(1==values.count()){
                valueSetter(FlexNodeStyle.Edge.EDGE_ALL, UniUtil.value2FlexValue(values.elementAt(0)))
            }else if(2==values.count()){
                val t=UniUtil.value2FlexValue(values.elementAt(0))
                val x=UniUtil.value2FlexValue(values.elementAt(1))
                valueSetter(FlexNodeStyle.Edge.EDGE_TOP, t)
                valueSetter(FlexNodeStyle.Edge.EDGE_BOTTOM,t)
                valueSetter(FlexNodeStyle.Edge.EDGE_LEFT,x)
                valueSetter(FlexNodeStyle.Edge.EDGE_RIGHT,x)
            }else if(3==values.count()){
                val t=UniUtil.value2FlexValue(values.elementAt(0))
                val x=UniUtil.value2FlexValue(values.elementAt(1))
                val b=UniUtil.value2FlexValue(values.elementAt(2))
                valueSetter(FlexNodeStyle.Edge.EDGE_TOP, t)
                valueSetter(FlexNodeStyle.Edge.EDGE_LEFT,x)
                valueSetter(FlexNodeStyle.Edge.EDGE_RIGHT,x)
                valueSetter(FlexNodeStyle.Edge.EDGE_BOTTOM,b)
            }else if(values.count()>=4){
                val t=UniUtil.value2FlexValue(values.elementAt(0))
                val x=UniUtil.value2FlexValue(values.elementAt(1))
                val b=UniUtil.value2FlexValue(values.elementAt(2))
                val l=UniUtil.value2FlexValue(values.elementAt(3))
                valueSetter(FlexNodeStyle.Edge.EDGE_TOP, t)
                valueSetter(FlexNodeStyle.Edge.EDGE_RIGHT,x)
                valueSetter(FlexNodeStyle.Edge.EDGE_BOTTOM,b)
                valueSetter(FlexNodeStyle.Edge.EDGE_LEFT,l)
            }
        }
    }

}
