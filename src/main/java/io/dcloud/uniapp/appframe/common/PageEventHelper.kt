/*
 * Keeps a list of wrapped page listeners for each event type, hands a PageEvent to every valid
 * one, and turns scrolling of a root scroll view into onPageScroll and onReachBottom events.
 * Registering for either scroll event creates one shared scroll listener the first time. That
 * listener is attached to the root scroll view at creation if a view is already set, otherwise
 * when setRootScrollView is called, so the two calls can happen in either order. Listeners run on
 * the calling thread or are posted to the DOM queue without waiting, and dispatchEvent always
 * returns false.
 */
package io.dcloud.uniapp.appframe.common

import android.view.ViewGroup
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.interfaces.IEventHelper
import io.dcloud.uniapp.runtime.NavigationBarButtonTapEvent
import io.dcloud.uniapp.runtime.NavigationBarSearchInputEvent
import io.dcloud.uniapp.runtime.PageEvent
import io.dcloud.uniapp.runtime.PageScrollEvent
import io.dcloud.uniapp.runtime.ResizeEvent
import io.dcloud.uniapp.runtime.WebViewServiceMessageEvent
import io.dcloud.uniapp.ui.view.scroller.IScrollerView
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.UniCallbackWrapper
import kotlin.Function

class PageEventHelper(var pageId: String, var useSingleThread: Boolean) :
    IEventHelper<(res: PageEvent) -> Unit, PageEvent> {

    /**
     * Keyed by event type; each wrapper also carries its type under "eventType" in its args.
     */
    private var eventListeners = mutableMapOf<String, MutableList<UniCallbackWrapper>>()
    private var rootScrollerView: IScrollerView? = null
    /**
     * Created once by registerScrollListener and reused for any later root view.
     */
    private var pageScrollListener: IScrollerView.ScrollViewListener? = null

    override fun addEventListener(
        eventType: String,
        listener: (res: PageEvent) -> Unit,
    ): UniCallbackWrapper {
        // Only the two scroll-driven types need the scroll listener; the other add methods below
        // skip it, except addPageScrollEventListener.
        if (eventType == "onReachBottom" || eventType == "onPageScroll") {
            registerScrollListener()
        }
        return addCallbackWrapper(eventType, listener)
    }

    fun addEventListener(
        eventType: String,
        callFunc: Function<*>,
    ): UniCallbackWrapper {
        if (eventType == "onReachBottom" || eventType == "onPageScroll") {
            registerScrollListener()
        }
        return addCallbackWrapper(eventType, callFunc)
    }

    fun addResizeEventListener(listener: (res: ResizeEvent) -> Unit): UniCallbackWrapper {
        return addCallbackWrapper("onResize", listener)
    }

    fun addNavigationBarButtonTapListener(function: (res: NavigationBarButtonTapEvent) -> Unit): UniCallbackWrapper {
        return addCallbackWrapper("onNavigationBarButtonTap", function)
    }

    fun addNavigationBarSearchInputChangedListener(function: (res: NavigationBarSearchInputEvent) -> Unit): UniCallbackWrapper {
        return addCallbackWrapper("onNavigationBarSearchInputChanged", function)
    }

    fun addNavigationBarSearchInputConfirmedListener(function: (res: NavigationBarSearchInputEvent) -> Unit): UniCallbackWrapper {
        return addCallbackWrapper("onNavigationBarSearchInputConfirmed", function)
    }

    fun addNavigationBarSearchInputClickedListener(function: (res: PageEvent) -> Unit): UniCallbackWrapper {
        return addCallbackWrapper("onNavigationBarSearchInputClicked", function)
    }

    fun addPageScrollEventListener(function: (res: PageScrollEvent) -> Unit): UniCallbackWrapper {
        registerScrollListener()
        return addCallbackWrapper("onPageScroll", function)
    }

    fun addWebViewServiceMessageEventListener(function: (res: WebViewServiceMessageEvent) -> Unit): UniCallbackWrapper {
        return addCallbackWrapper("onWebViewServiceMessage", function)
    }

    /**
     * The previous root view is not detached from the listener, and passing null only clears the
     * reference.
     */
    fun setRootScrollView(scrollView: IScrollerView?) {
        rootScrollerView = scrollView
        pageScrollListener?.let {
            scrollView?.addScrollViewListener(it)
        }
    }

    private fun registerScrollListener() {
        // This guard keeps one listener object, so later registrations do not attach it twice to
        // the same view.
        if (pageScrollListener == null) {
            pageScrollListener = object : IScrollerView.ScrollViewListener {
                override fun onScrollChanged(
                    scrollView: ViewGroup,
                    x: Int,
                    y: Int,
                    oldx: Int,
                    oldy: Int,
                    isTouch: Boolean,
                ) {
                    // px2dip
                    if (containsEvent("onPageScroll")) {
                        // Only y is used, converted from pixels to dip before dispatch; x and the
                        // old positions are ignored.
                        PageScrollEvent(
                            "onPageScroll",
                            UniUtil.px2dip(y),
                        ).run {
                            dispatchEvent(type, this)
                        }
                    }
                }

                override fun onScrollStopped(scrollView: ViewGroup, x: Int, y: Int) {
                }

                override fun onScrollToLower(
                    scrollView: ViewGroup,
                    x: Int,
                    y: Int,
                    direction: String,
                ) {
                    // Other directions are ignored; the containsEvent check skips building the
                    // event when the type was never registered, though a list left empty by
                    // removals still passes it.
                    if ("bottom" == direction && containsEvent("onReachBottom")) {
                        PageEvent("onReachBottom").run {
                            dispatchEvent(type, this)
                        }
                    }
                }

                override fun onScrollToUpper(
                    scrollView: ViewGroup,
                    x: Int,
                    y: Int,
                    direction: String,
                ) {
                }

            }
            // The cast is needed because pageScrollListener is a mutable property, which Kotlin
            // will not smart-cast.
            rootScrollerView?.addScrollViewListener(pageScrollListener as IScrollerView.ScrollViewListener)
        }
    }

    private fun addCallbackWrapper(eventType: String, callFunc: Function<*>): UniCallbackWrapper {
        val wrapper = UniCallbackWrapper(callFunc)
        // Keys a different arg name than KeyEventHelper's "keyEvent", so wrappers from the two
        // helpers are not interchangeable for removal by wrapper alone.
        wrapper.args = io.dcloud.uts.Map<String, Any?>().set("eventType", eventType)
        if (eventListeners.containsKey(eventType)) {
            eventListeners[eventType]?.add(wrapper)
        } else {
            eventListeners[eventType] =
                mutableListOf<UniCallbackWrapper>().apply { this.add(wrapper) }
        }
        return wrapper
    }

    override fun removeEventListener(callbackWrapper: UniCallbackWrapper) {
        UniUtil.getString(callbackWrapper.args?.get("eventType"))?.let {
            removeEventListener(it, callbackWrapper)
        }
    }

    override fun removeEventListener(eventType: String, callbackWrapper: UniCallbackWrapper) {
        // off() runs only when the type has a list; a wrapper under an unknown type is left
        // untouched.
        if (eventListeners.containsKey(eventType)) {
            eventListeners[eventType]?.remove(callbackWrapper)
            callbackWrapper.off()
        }
    }

    /**
     * Unlike key dispatch, every valid listener is called and nothing can stop the loop early;
     * invalid ones are collected and removed afterwards.
     */
    override fun dispatchEvent(eventType: String, res: PageEvent): Boolean {
        if (eventListeners.containsKey(eventType)) {
            eventListeners[eventType]?.let {
                val removeList = mutableListOf<UniCallbackWrapper>()
                for (listener in it) {
                    if (listener.isValid()) {
                        execute(listener, res)
                    } else {
                        removeList.add(listener)
                    }
                }
                if (removeList.isNotEmpty()) {
                    it.removeAll(removeList)
                }
            }
        }
        return false
    }

    private fun execute(listener: UniCallbackWrapper, res: PageEvent) {
        if (useSingleThread || UniSDKEngine.queueManager.isOnDomThread()) {
            listener.invoke(res)
        } else {
            // The post does not wait, so the listener may run after dispatchEvent has returned,
            // and its result is never read.
            UniSDKEngine.queueManager.runOnDomQueue {
                listener.invoke(res)
            }
        }
    }

    override fun destroy() {
        // The listener is not removed from the scroll view, and wrappers are not turned off. A
        // later scroll registration makes a new listener that stays unattached until
        // setRootScrollView is called again.
        rootScrollerView = null
        pageScrollListener = null
        eventListeners.clear()
    }

    override fun containsEvent(eventType: String): Boolean {
        return eventListeners.containsKey(eventType)
    }

    override fun belongToEvent(eventType: String): Boolean {
        // A fixed list of twelve names that is independent of what has been registered. It
        // includes lifecycle names such as onShow that have no dedicated add method here.
        when (eventType) {
            "onReady",
            "onShow",
            "onHide",
            "onUnload",
            "onWebViewServiceMessage",
            "onNavigationBarButtonTap",
            "onNavigationBarSearchInputChanged",
            "onNavigationBarSearchInputClicked",
            "onPageScroll",
            "onReachBottom",
            "onNavigationBarSearchInputConfirmed",
            "onResize",
            -> {
                return true
            }

            else -> return false
        }
    }
}
