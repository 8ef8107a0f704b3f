package io.dcloud.uniapp.dom.node

import io.dcloud.uniapp.dom.flexbox.FlexNodeStyle
import io.dcloud.uniapp.interfaces.IComment
import io.dcloud.uniapp.interfaces.INodeData

/**
 * A comment in the tree: it holds its text, takes no space in layout and gets no component.
 */
class CommentNode(data: INodeData, pageNode: PageNode) : DomNode(data, pageNode), IComment {
    override var text: String = ""

    init {
        // Display none keeps it out of layout. The flags mark it layout-only and virtual.
        setDisplay(FlexNodeStyle.Display.DISPLAY_NONE)
        isLayoutOnly = true
        isVirtualNode = true
    }
}
