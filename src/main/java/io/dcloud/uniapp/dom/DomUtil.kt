/*
 * Small helpers for component geometry and node construction. The content size is the layout box
 * minus padding and border on both sides of one axis. getNodeData builds a NodeData from raw attrs
 * and style maps.
 */
package io.dcloud.uniapp.dom

import io.dcloud.uniapp.dom.flexbox.FlexNodeStyle
import io.dcloud.uniapp.dom.node.NodeData
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.ui.component.IComponent
import io.dcloud.uniapp.util.UniUtil

object DomUtil {
    /**
     * The content width is found the same way, for example 100 wide with 10 padding and 1 border
     * per side gives 78. The result is not clamped, so oversized padding makes it negative.
     */
    fun getContentWidth(component: IComponent): Float {
        return (component.componentData.layoutWidth - (component.componentData.getPadding(FlexNodeStyle.Edge.EDGE_LEFT) + component.componentData.getPadding(FlexNodeStyle.Edge.EDGE_RIGHT) + component.componentData.getBorder(FlexNodeStyle.Edge.EDGE_LEFT) + component.componentData.getBorder(
            FlexNodeStyle.Edge.EDGE_RIGHT)))
    }

    /**
     * 获取组件内容高度
     */
    fun getContentHeight(component: IComponent): Float {
        return (component.componentData.layoutHeight - (component.componentData.getPadding(FlexNodeStyle.Edge.EDGE_TOP) + component.componentData.getPadding(FlexNodeStyle.Edge.EDGE_BOTTOM) + component.componentData.getBorder(FlexNodeStyle.Edge.EDGE_TOP) + component.componentData.getBorder(
            FlexNodeStyle.Edge.EDGE_BOTTOM)))
    }

    /**
     * 构建NodeData
     */
    fun getNodeData(id:String, tagName:String, data:Map<String,Any?>):INodeData{
        // A missing key, or a value UniUtil.getMap returns null for, leaves an empty map rather
        // than failing.
        var attrs: Map<String, Any?> = mapOf()
        if (data.containsKey("attrs")) {
            UniUtil.getMap(data["attrs"])?.let {
                attrs=it
            }
        }
        var style: Map<String, Any?> = mapOf()
        if (data.containsKey("style")) {
            UniUtil.getMap(data["style"])?.let {
                style= it
            }
        }
        return NodeData(id, tagName, attrs,style)
    }
}
