package io.dcloud.uniapp.dom.node

import io.dcloud.uniapp.interfaces.INodeData

/**
 * rich-text标签的Dom节点
 */
class RichTextNode(data: INodeData, pageNode: PageNode) : DomNode(data, pageNode) {}
