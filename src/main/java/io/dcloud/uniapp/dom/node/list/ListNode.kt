/*
 * List container node that accepts only list-item, sticky-section and sticky-header children. It
 * sets originIgnorePadding when it is constructed. Before each layout, if no flexDirection style
 * is set, it locks a direction chosen from the scrollY and scrollX attributes and sets orientation
 * to match (1 for column, 0 for row). It then continues with the scroller's layout.
 */
package io.dcloud.uniapp.dom.node.list

import io.dcloud.uniapp.dom.flexbox.FlexCSSDirection
import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.dom.node.ScrollerNode
import io.dcloud.uniapp.interfaces.INodeData

open class ListNode(nodeData: INodeData, pageNode: PageNode) : ScrollerNode(nodeData, pageNode) {
  init {
    originIgnorePadding = true
  }

  override fun checkChildrenTag(name: String): Boolean {
    when (name) {
      "list-item", "sticky-section", "sticky-header" -> return true
      else -> {}
    }
    return false
  }

  override fun layoutBefore() {
    // without an explicit flexDirection style, derive it from the scroll attributes
    if (style["flexDirection"] == null) {
      val hasScrollY = attributes.containsKey("scrollY")
      val hasScrollX = attributes.containsKey("scrollX")
      // When neither attribute is present, the list defaults to a vertical column.
      if (!hasScrollY && !hasScrollX) {
        if (flexDirection !== FlexCSSDirection.COLUMN) {
          lockStyle["flexDirection"] = "column"
          orientation = 1
          flexDirection = FlexCSSDirection.COLUMN
        }
      } else if (hasScrollY && hasScrollX) {
        // When both attributes are present, scrollY takes precedence. For example, true/true gives
        // column and false/true gives row, while false/false leaves the current direction
        // unchanged.
        if (scrollY) {
          if (flexDirection !== FlexCSSDirection.COLUMN) {
            lockStyle["flexDirection"] = "column"
            orientation = 1
            flexDirection = FlexCSSDirection.COLUMN
          }
        } else if (scrollX) {
          if (flexDirection !== FlexCSSDirection.ROW) {
            lockStyle["flexDirection"] = "row"
            orientation = 0
            flexDirection = FlexCSSDirection.ROW
          }
        }
      } else if (hasScrollY && !hasScrollX) {
        if (scrollY) {
          if (flexDirection !== FlexCSSDirection.COLUMN) {
            lockStyle["flexDirection"] = "column"
            orientation = 1
            flexDirection = FlexCSSDirection.COLUMN
          }
        }
      } else if (!hasScrollY && hasScrollX) {
        if (scrollX) {
          if (flexDirection !== FlexCSSDirection.ROW) {
            lockStyle["flexDirection"] = "row"
            orientation = 0
            flexDirection = FlexCSSDirection.ROW
          }
        }
      }
    }
    super.layoutBefore()
  }
}
