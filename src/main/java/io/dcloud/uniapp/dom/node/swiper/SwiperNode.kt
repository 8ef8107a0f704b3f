/*
 * Swiper container node that accepts only swiper-item children and lays them out in a row, or in a
 * column when vertical is true. Whenever an inserted swiper item's itemId matches a non-empty
 * currentItemId, the current attribute is set to that item's index, so currentItemId picks the
 * page as items arrive.
 */
package io.dcloud.uniapp.dom.node.swiper

import io.dcloud.uniapp.dom.flexbox.FlexCSSDirection
import io.dcloud.uniapp.dom.node.DomNode
import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.runtime.Event
import io.dcloud.uniapp.runtime.INode
import io.dcloud.uniapp.util.UniUtil

open class SwiperNode(data: INodeData, pageNode: PageNode) : DomNode(data, pageNode) {
  val currentItemId: String
    get() {
      return UniUtil.getString(attributes["currentItemId"]) ?: ""
    }

  /**
   * Returns -1 when the current attribute is absent, so that case can be told apart from an
   * explicit 0.
   */
  val current: Int
    get() {
      return if (attributes.containsKey("current")) {
        UniUtil.getInt(attributes["current"])
      } else -1
    }

  override fun dispatchEvent(type: String, value: Event) {
    super.dispatchEvent(type, value)
  }

  /**
   * The vertical key updates flexDirection and stores the parsed boolean in componentProps. It
   * then still falls through to the base handler with the raw value.
   */
  override fun setAttrProp(key: String, value: Any?, componentProps: MutableMap<String, Any?>?): Boolean {
    if ("vertical" == key) {
      val vertical = UniUtil.getBoolean(value, false)
      if (vertical) {
        flexDirection = FlexCSSDirection.COLUMN
      } else {
        flexDirection = FlexCSSDirection.ROW
      }
      componentProps?.put(key, vertical)
    }
    return super.setAttrProp(key, value, componentProps )
  }

  /**
   * Children that are not swiper items are not inserted, and null is returned.
   */
  override fun insertBefore(child: INode): INode? {
    if (child is SwiperItemNode) {
      val insertBefore = super.insertBefore(child)
      initCurrentItemId(child)
      return insertBefore
    }
    return null
  }

  override fun insertBefore(child: INode, anchor: INode?): INode? {
    if (child is SwiperItemNode) {
      val insertBefore = super.insertBefore(child, anchor)
      initCurrentItemId(child)
      return insertBefore
    }
    return null
  }

  /**
   * For example, with currentItemId "b", inserting a child with itemId "b" at index 2 sets current
   * to 2, unless current is already 2.
   */
  private fun initCurrentItemId(child: SwiperItemNode) {
    if (!UniUtil.isEmpty(currentItemId) && child.itemId == currentItemId) {
      val currentIndex = indexOf(child)
      if (current != currentIndex) {
        setAnyAttribute("current", currentIndex)
      }
    }
  }

  override fun checkChildrenTag(name: String): Boolean {
    when (name) {
      "swiper-item" -> return true
    }
    return false
  }

  init {
    flexDirection = FlexCSSDirection.ROW
  }
}
