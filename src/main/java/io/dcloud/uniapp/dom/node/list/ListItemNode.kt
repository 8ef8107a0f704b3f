/*
 * Models one list row with pull-header and pull-footer flags, four offsets and a recycle view type
 * read from the "type" attribute. The node is marked lazy when it is constructed. A "slot"
 * attribute of "refresher" flags the item as the pull header.
 */
package io.dcloud.uniapp.dom.node.list

import io.dcloud.uniapp.dom.node.DomNode
import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.ui.view.list.IRecycleItemTypeChange
import io.dcloud.uniapp.util.UniUtil

open class ListItemNode(data: INodeData, pageNode: PageNode) : DomNode(data, pageNode) {

  open var isPullHeader = false
  open var isPullFooter = false


  var listItemOffsetTop = 0f

  var listItemOffsetRight = 0f
  var listItemOffsetBottom = 0f
  var listItemOffsetLeft = 0f

  private var mRecycleItemTypeChangeListener: IRecycleItemTypeChange? = null

  val ITEM_VIEW_TYPE = "type"
  open val itemViewType: Int
    get() {
      // Numbers go through UniUtil.getInt with a default of 0. Any other type, or a missing
      // attribute, gives view type 0.
      val typeValue = attributes[ITEM_VIEW_TYPE]
      var type = 0
      if (typeValue is Number) {
        type = UniUtil.getInt(typeValue, 0)
      } else if (typeValue is String) {
        // string types are mapped to an int view type by their hash
        type = typeValue.hashCode()
      }
      return type
    }

  fun setRecycleItemTypeChangeListener(recycleItemTypeChangeListener: IRecycleItemTypeChange?) {
    mRecycleItemTypeChangeListener = recycleItemTypeChangeListener
  }

  open fun shouldSticky(): Boolean {
    return false
  }

  init {
    this.lazy = true
  }


  fun isViewExist(): Boolean {
    return component?.hostView != null
  }

  /**
   * Returns true only when a host view already exists and still has no parent after
   * createComponentHostView runs. With no host view it returns false and creates nothing.
   */
  fun needDeleteExistHostView(): Boolean {
    val viewExist = isViewExist()
    var needDeleteExistHostView = false
    if (viewExist) {
      component?.createComponentHostView()
      val parent = component?.hostView?.parent
      if (parent == null) {
        needDeleteExistHostView = true
      }
    }
    return needDeleteExistHostView
  }

  private fun slot(slot: String?) {
    if ("refresher" == slot) {
      isPullHeader = true
    }
  }

  /**
   * The slot key is consumed here and the base class never receives it, but the raw value is still
   * copied into componentProps.
   */
  override fun setAttrProp(key: String, value: Any?, componentProps: MutableMap<String, Any?>?): Boolean {
    if (key == "slot") {
      slot(UniUtil.getString(value))
      componentProps?.put(key, value)
      return true
    }
    return super.setAttrProp(key, value, componentProps )
  }
}
