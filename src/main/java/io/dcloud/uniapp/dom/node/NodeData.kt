/*
 * Holds a node's creation data behind INodeData: the id can be replaced through setId, while name,
 * attributes and style stay as passed. The one-argument constructor gives an empty id and empty
 * maps.
 */
package io.dcloud.uniapp.dom.node

import io.dcloud.uniapp.interfaces.INodeData

/**
 * Creation data of a node: its id, tag name (type), attributes and style.
 */
class NodeData(
    id: String,
    type: String,
    attrs: Map<String, Any?> = emptyMap(),
    style: Map<String, Any?> = emptyMap()
) : INodeData {
    private var nodeId = id
    private val nodeName = type
    private val nodeAttrs = attrs
    private val nodeStyle = style

    constructor(type: String) : this("", type)

    override fun getId(): String = nodeId

    override fun setId(id: String) {
        nodeId = id
    }

    override fun getName(): String = nodeName

    override fun getStyle(): Map<String, Any?> = nodeStyle

    override fun getAttrs(): Map<String, Any?> = nodeAttrs
}
