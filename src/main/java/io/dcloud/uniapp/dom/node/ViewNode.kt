/*
 * Plain view element node that adds nothing to the base DomNode behaviour.
 */
package io.dcloud.uniapp.dom.node

import io.dcloud.uniapp.interfaces.INodeData

open class ViewNode(data: INodeData, pageNode: PageNode) : DomNode(data, pageNode)
