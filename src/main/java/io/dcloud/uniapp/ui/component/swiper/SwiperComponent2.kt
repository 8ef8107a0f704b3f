/*
 * The component registers as the UniSwiperView's change and transition listener, so the view's
 * callbacks come back to it. Attributes set before the host view exists go to the base class. Once
 * the view exists, current and currentItemId move the pager, animating only when the view is
 * already laid out. A page change is written into the DOM node on the DOM queue and sent as an
 * event on the calling thread. Transition offsets are converted from px to dip before they are
 * sent.
 */
package io.dcloud.uniapp.ui.component.swiper

import android.content.Context
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.dom.node.DomNode
import io.dcloud.uniapp.dom.node.swiper.SwiperItemNode
import io.dcloud.uniapp.runtime.SwiperAnimationFinishEvent
import io.dcloud.uniapp.runtime.SwiperAnimationFinishEventDetail
import io.dcloud.uniapp.runtime.SwiperChangeEvent
import io.dcloud.uniapp.runtime.SwiperChangeEventDetail
import io.dcloud.uniapp.runtime.SwiperTransitionEvent
import io.dcloud.uniapp.runtime.SwiperTransitionEventDetail
import io.dcloud.uniapp.ui.component.BasicContainerComponent
import io.dcloud.uniapp.ui.component.IComponentData
import io.dcloud.uniapp.ui.view.swiper2.Swiper2ChangeListener
import io.dcloud.uniapp.ui.view.swiper2.Swiper2TransitionListener
import io.dcloud.uniapp.ui.view.swiper2.UniSwiperView
import io.dcloud.uniapp.util.UniUtil

/**
 * swiper: pages of swiper-items, horizontal or vertical. `current` and `currentItemId` move the
 * pager (animated once it is laid out); a page the user swipes to is written back into both and
 * sent as "change"; "transition" follows the move, "animationfinish" ends it.
 */
class SwiperComponent2(proxy: PageProxy, componentData: IComponentData) :
    BasicContainerComponent<UniSwiperView>(proxy, componentData), Swiper2ChangeListener, Swiper2TransitionListener {

    override fun initComponentHostView(context: Context): UniSwiperView {
        val view = UniSwiperView(context)
        view.changeListener = this
        view.transitionListener = this
        return view
    }

    override fun setAttrProperty(key: String?, value: Any?): Boolean {
        // Without a host view the attribute is handled by the base class only.
        val view = hostView ?: return super.setAttrProperty(key, value)
        when (key) {
            "current" -> view.setCurrentItem(UniUtil.getInt(value), view.isLaidOut, "")
            "currentItemId" -> {
                // An id that matches no swiper-item gives -1, and the pager then stays where it
                // is.
                val index = itemIndex(UniUtil.getString(value))
                if (index >= 0) {
                    view.setCurrentItem(index, view.isLaidOut, "")
                }
            }
            "vertical" -> view.vertical = UniUtil.getBoolean(value, false)
            "duration" -> view.duration = UniUtil.getInt(value, 500)
            else -> return super.setAttrProperty(key, value)
        }
        // Every key handled here reports true, while other keys return the base class's answer.
        return true
    }

    /**
     * Returns the index of the first child whose swiper-item node has this itemId. It returns -1
     * for a null or empty id, or when no child matches, since children that are not swiper-items
     * never match.
     */
    private fun itemIndex(itemId: String?): Int {
        if (itemId.isNullOrEmpty()) {
            return -1
        }
        return (0 until childCount).indexOfFirst { (getChildAt(it)?.componentData?.node as? SwiperItemNode)?.itemId == itemId }
    }

    override fun onChange(current: Int, source: String?) {
        // The node keeps what is shown, whatever moved it, so setting an old value again moves the pager back.
        val node = componentData.node as? DomNode
        val itemId = (getChildAt(current)?.componentData?.node as? SwiperItemNode)?.itemId
        // The node is updated later on the DOM queue, and the change event below is sent without
        // waiting for that update.
        UniSDKEngine.queueManager.runOnDomQueue {
            node?.let {
                it.attributes["current"] = current
                it.componentAttrs["current"] = current
                // currentItemId is replaced only when the new page's item has a non-empty id;
                // otherwise the previous id remains.
                if (!itemId.isNullOrEmpty()) {
                    it.attributes["currentItemId"] = itemId
                    it.componentAttrs["currentItemId"] = itemId
                }
            }
        }
        // The event is built only when a listener exists, and a null source is sent as an empty
        // string.
        if (hasEvent("change")) {
            sendEvent("change", SwiperChangeEvent("change", SwiperChangeEventDetail(current, source ?: "")))
        }
    }

    override fun onTransition(dx: Float, dy: Float) {
        if (hasEvent("transition")) {
            sendEvent("transition", SwiperTransitionEvent("transition", SwiperTransitionEventDetail(UniUtil.px2dip(dx), UniUtil.px2dip(dy))))
        }
    }

    override fun onAnimFinish(current: Int, source: String?) {
        if (hasEvent("animationfinish")) {
            sendEvent("animationfinish", SwiperAnimationFinishEvent("animationfinish", SwiperAnimationFinishEventDetail(current, source ?: "")))
        }
    }
}
