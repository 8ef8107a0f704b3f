/*
 * Dom node for the image tag; it rejects every child tag by returning false.
 */
package io.dcloud.uniapp.dom.node

import io.dcloud.uniapp.interfaces.INodeData

/**
 * image标签的Dom节点
 */
class ImageNode(data: INodeData, pageNode: PageNode) : DomNode(data, pageNode) {

    override fun checkChildrenTag(name: String): Boolean {
        // image内不可放任何子标签
        return false
    }
}
