package io.dcloud.uniapp.ui.view.text.span

import android.view.MotionEvent
import android.view.View

import io.dcloud.uniapp.appframe.UniAppManager
import io.dcloud.uniapp.dom.node.TextNode
import io.dcloud.uniapp.runtime.MouseEvent
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uniapp.ui.TouchDispatcher

//只要该类不为空就说明这里有点击事件
class TextTouchSpan(var appid: String, var pageId: String, var nodeId: String) {

    var mTouchDispatcher: TouchDispatcher? = null

    /**
     * The dispatcher is created on first touch and then reused for every later event on this span.
     */
    fun handleTouchEvent(view: View, event: MotionEvent): Boolean {
        if (mTouchDispatcher == null) {
            // 如果 TouchDispatcher 为 null，则 new 一个出来
            mTouchDispatcher = TouchDispatcher()
        }

        if (mTouchDispatcher!!.onTouchEvent(event)) {
            return true
        }
        // A nested text node that listens to click takes the tap on its span; the text view's own
        // node gets its click from its view.
        val node = getTextNode() ?: return false
        if (!node.events.contains("click") || node.getComponent()?.hostView === view) {
            return false
        }
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            val x = UniUtil.px2dip(event.x)
            val y = UniUtil.px2dip(event.y)
            node.dispatchEvent("click", MouseEvent("click", x, y, x, y, x, y, UniUtil.px2dip(event.rawX), UniUtil.px2dip(event.rawY)).apply { bubbles = false })
        }
        return true
    }

    /**
     * Any step of app, page, document or node lookup can yield null, and so can the result.
     */
    private fun getTextNode(): TextNode? {
        val app = UniAppManager.findApp(appid)
        val page = app?.findPageAllById(pageId)

        return page?.document?.getRealDomNodeById(nodeId) as TextNode?
    }


    companion object {

        const val SPAN_CLICK = "span_click"

    }
}
