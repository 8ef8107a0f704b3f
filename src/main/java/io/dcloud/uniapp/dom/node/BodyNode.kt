package io.dcloud.uniapp.dom.node

import io.dcloud.uniapp.interfaces.INodeData

/**
 * Root node of a page; PageNode gives it the page size as its style size.
 */
class BodyNode(data: INodeData, pageNode: PageNode) : DomNode(data, pageNode)
