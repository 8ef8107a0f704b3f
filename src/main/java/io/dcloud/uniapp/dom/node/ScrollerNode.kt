/*
 * Dom node for the scroll-view tag. It tracks the scroll axis flags, adjusts refresher-slot and
 * sticky children as they are inserted, and bridges nested scrolling between the native view and
 * script listeners. Nested scrolling is exposed as three calls: startNestedScroll asks a listener
 * whether to join, nestedPreScroll sends each step's deltas in dip and returns what listeners
 * consumed in px, and stopNestedScroll ends the sequence. Scroll offsets live in the scrollTop and
 * scrollLeft attributes. scrollBy and scrollTo act on the component's native view, and scrollWidth
 * and scrollHeight read its content size converted to dip.
 */
package io.dcloud.uniapp.dom.node

import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.runtime.INode
import io.dcloud.uniapp.runtime.NestedPreScrollEvent
import io.dcloud.uniapp.runtime.StartNestedScrollEvent
import io.dcloud.uniapp.runtime.StopNestedScrollEvent
import io.dcloud.uniapp.ui.component.BasicScrollContaierComponent
import io.dcloud.uniapp.ui.view.list.IListView
import io.dcloud.uniapp.ui.view.scroller.IScrollerView
import io.dcloud.uniapp.util.UniUtil

/**
 * scroll-view标签的Dom节点
 */
open class ScrollerNode(data: INodeData, pageNode: PageNode) : DomNode(data, pageNode) {

    /**
     * Set from the scrollY attribute, keeping its previous value when the attribute can't be read
     * as a boolean; scrollX below follows the same rule.
     */
    var scrollY = false

    var scrollX = false

    /**
     * Turns true once any StickyHeaderNode or StickySectionNode is inserted; nothing in this class
     * sets it back to false.
     */
    var shouldSticky = false

    var orientation: Int = 1

    /**
     * Both offsets start at "0" so the scrollTop and scrollLeft getters have a value before any
     * scroll, and originIgnorePadding is switched on for every scroll-view node.
     */
    init {
        attributes["scrollTop"] = "0"
        attributes["scrollLeft"] = "0"
        originIgnorePadding = true
    }

    override fun applyDefaultStyle() {
        style["overflow"] = "scroll"
    }

    /**
     * Both insert overloads run the same two checks before delegating, so refresher and sticky
     * handling apply whichever one is called.
     */
    override fun insertBefore(child: INode): INode? {
        checkChildrenSlot(child)
        checkChildrenSticky(child)
        return super.insertBefore(child)
    }

    override fun insertBefore(child: INode, anchor: INode?): INode? {
        checkChildrenSlot(child)
        checkChildrenSticky(child)
        return super.insertBefore(child, anchor)
    }

    private fun checkChildrenSlot(aChild: INode) {
        // Only DomNode children in the refresher slot change: position is locked in lockStyle and
        // set directly, the node becomes lazy, and width defaults to 100% unless the child's style
        // map already has a width.
        if (UniUtil.getString(aChild.getAttribute("slot")) == "refresher" && aChild is DomNode) {
            //refresher插槽内的子节点固定为绝对布局
            aChild.lockStyle["position"] = "absolute"
            aChild.lazy = true
            aChild.position = "absolute"
            if(!aChild.styleMap.containsKey("width")){
                aChild.updateProps("width","100%",null)
            }
        }
    }

    private fun checkChildrenSticky(aChild: INode) {
        if (aChild is StickyHeaderNode || aChild is StickySectionNode) {
            shouldSticky = true
        }
    }

    override fun setAttrProp(key: String, value: Any?, componentProps: MutableMap<String, Any?>?): Boolean {
        // scrollX and scrollY are copied into componentProps, mark the node updated and return
        // true as handled; every other key falls through to DomNode.
        when (key) {
            "scrollY" -> {
                scrollY = UniUtil.getBoolean(value, scrollY)
                componentProps?.set(key, value)
                markUpdated()
                return true
            }

            "scrollX" -> {
                scrollX = UniUtil.getBoolean(value, scrollX)
                componentProps?.set(key, value)
                markUpdated()
                return true
            }
        }

        return super.setAttrProp(key, value, componentProps)
    }

    /**
     * Finds the element by id in the page document and asks the startnestedscroll listener whether
     * to take part; returns false when the element or listener is missing or the listener's result
     * doesn't read as true.
     */
    fun startNestedScroll(id: String, isTouch: Boolean): Boolean {
        val element = pageNode.document.getElementById(id)
        val callback = getUniCallbackWrapper("startnestedscroll")
        if (element != null && callback != null) {
            val result = callback.invoke(StartNestedScrollEvent("startnestedscroll", element, isTouch))
            return UniUtil.getBoolean(result, false)
        }
        return false
    }

    fun nestedPreScroll(
        deltaX: Int, deltaY: Int, isTouch: Boolean, callback: (Int, Int) -> Unit
    ) {
        // Deltas arrive in px and go to listeners in dip, while consumed() stores them back in px,
        // so the callback gets px values once dispatchEvent returns, 0 for any axis nobody
        // consumed.
        val event = NodeNestedPreScrollEvent(UniUtil.value2dip(deltaX), UniUtil.value2dip(deltaY), isTouch)
        dispatchEvent(event.type, event)
        callback(event.getConsumedX(), event.getConsumedY())
    }

    fun stopNestedScroll(isTouch: Boolean) {
        val event = StopNestedScrollEvent("stopnestedscroll", isTouch)
        dispatchEvent(event.type, event)
    }

    override fun scrollBy(x: Number, y: Number) {
        val component = getComponent()
        if (component != null && component is BasicScrollContaierComponent<*>) {
            component.getInnerView()?.also { innerView ->
                if (UniSDKEngine.queueManager.isOnUIThread()) {
                    innerView.scrollBy(UniUtil.value2px(x).toInt(), UniUtil.value2px(y).toInt())
                } else {
                    // Off the UI thread the scroll is queued there.
                    UniSDKEngine.queueManager.runOnUIQueue { innerView.scrollBy(UniUtil.value2px(x).toInt(), UniUtil.value2px(y).toInt()) }
                }
            }
        }
    }

    /**
     * Unlike scrollBy, this calls the component directly with no thread check.
     */
    override fun scrollTo(x: Number, y: Number) {
        val component = getComponent()
        if (component != null && component is BasicScrollContaierComponent<*>) {
            component.scrollTo(UniUtil.value2px(x).toInt(), UniUtil.value2px(y).toInt())
        }
    }

    /**
     * Prefers the content height from a scroller or list inner view, uses the node height (0 when
     * NaN) for any other inner view, and falls back to the raw node height when there is no scroll
     * component or inner view; the result is converted to dip.
     */
    override val scrollHeight: Float get() {
        getComponent()?.also {
            if (it is BasicScrollContaierComponent<*>) {
                it.getInnerView()?.also { innerView ->
                    val result = when (innerView) {
                        is IScrollerView -> {
                            innerView.getScrollHeight()
                        }

                        is IListView -> {
                            innerView.getScrollHeight()
                        }

                        else -> {
                            height.takeIf { !it.isNaN() } ?: 0f
                        }
                    }
                    return UniUtil.value2dip(result)
                }
            }
        }
        return UniUtil.value2dip(height)
    }

    override var scrollLeft: Number
        get() {
        // Reads the offset from componentAttrs, giving 0 when it is absent or not numeric; setting
        // it goes through setAnyAttribute.
        return UniUtil.getFloat(componentAttrs["scrollLeft"], 0.0f)
    }

        set(value) {
        setAnyAttribute("scrollLeft", value)
    }

    override var scrollTop: Number
        get() {
        return UniUtil.getFloat(componentAttrs["scrollTop"], 0.0f)
    }

        set(value) {
        setAnyAttribute("scrollTop", value)
    }

    /**
     * Same lookup order as scrollHeight, applied to width.
     */
    override val scrollWidth: Float get() {
        getComponent()?.also {
            if (it is BasicScrollContaierComponent<*>) {
                it.getInnerView()?.also { innerView ->
                    val result = when (innerView) {
                        is IScrollerView -> {
                            innerView.getScrollWidth()
                        }

                        is IListView -> {
                            innerView.getScrollWidth()
                        }

                        else -> {
                            width.takeIf { !it.isNaN() } ?: 0f
                        }

                    }

                    return UniUtil.value2dip(result)
                }
            }
        }

        return UniUtil.value2dip(width)
    }

    /**
     * Pre-scroll event that stores consumed amounts in px; both start at 0, so an event no
     * listener touches reports nothing consumed.
     */
    class NodeNestedPreScrollEvent(deltaX: Number, deltaY: Number, isTouch: Boolean) :
        NestedPreScrollEvent("nestedprescroll", deltaX, deltaY, isTouch) {

        private var consumedX: Int = 0
        private var consumedY: Int = 0

        fun getConsumedX(): Int {
            return consumedX
        }

        fun setConsumedX(consumedX: Int) {
            this.consumedX = consumedX
        }

        fun getConsumedY(): Int {
            return consumedY
        }

        fun setConsumedY(consumedY: Int) {
            this.consumedY = consumedY
        }

        /**
         * Listener values are converted to px and truncated, so a converted 12.9 is stored as 12.
         */
        override fun consumed(x: Number, y: Number) {
            consumedX = UniUtil.value2px(x).toInt()
            consumedY = UniUtil.value2px(y).toInt()
        }
    }

}
