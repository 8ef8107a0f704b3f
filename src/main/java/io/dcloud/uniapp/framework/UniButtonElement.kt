/*
 * Button element built on TextNode, passing the node data and its page node straight to it.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.dom.node.TextNode
import io.dcloud.uniapp.interfaces.INodeData

open class UniButtonElement: TextNode {
    constructor(data: INodeData, pageNode: PageNode): super(data, pageNode)
}
