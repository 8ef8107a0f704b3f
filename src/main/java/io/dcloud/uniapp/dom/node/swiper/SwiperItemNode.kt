/*
 * Swiper page node whose width and height are locked and defaulted to 100%, while flex sizing
 * styles are ignored. It also exposes the itemId attribute as a string, which is empty when unset.
 */
package io.dcloud.uniapp.dom.node.swiper

import io.dcloud.uniapp.dom.node.DomNode
import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.util.UniUtil

open class SwiperItemNode(data: INodeData, pageNode: PageNode) : DomNode(data, pageNode) {
  /**
   * Returning true marks these flex styles as handled without applying them, so they cannot change
   * the locked full size.
   */
  override fun setStyleProp(key: String, value: Any?, componentProps: MutableMap<String, Any?>?): Boolean {
    when (key) {
      "flex", "flexBasis", "flexShrink", "flexGrow" -> return true
    }
    return super.setStyleProp(key, value, componentProps)
  }

  override fun applyDefaultStyle() {
    style["width"] = "100%"
    style["height"] = "100%"
  }

  init {
    lockStyle["width"] = "100%"
    lockStyle["height"] = "100%"
    // Pages keep their full size in the swiper's row or column instead of sharing it.
    setFlexShrink(0f)
  }


  val itemId: String
    get() = UniUtil.getString(attributes["itemId"]) ?: ""
}
