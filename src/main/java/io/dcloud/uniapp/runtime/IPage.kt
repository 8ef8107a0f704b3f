/*
 * Contract for a page: its document, navigation bar, fonts, activity, tabs node and container
 * view, together with render and layout timing counters. Listener methods return a
 * UniCallbackWrapper that removeEventListener accepts, either alone or with the event name. Show,
 * hide and close take nullable option maps, and show and close add a completion callback.
 * createDocument builds the page's document from node data or a tag name with a data map.
 */
package io.dcloud.uniapp.runtime

import android.graphics.Typeface
import android.view.View
import io.dcloud.uniapp.appframe.NativeLoadFontFaceOptions
import io.dcloud.uniapp.appframe.ViewToTempFilePathOptions
import io.dcloud.uniapp.appframe.activity.UniPageActivity
import io.dcloud.uniapp.appframe.common.PageEventHelper
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uts.UniCallbackWrapper

@UniPublic
interface IPage {

    /**
     * Distinguishes DEFALUT pages from POPUP pages, which IPopup extends.
     */
    val type: Type

    val pageId: String

    val navigationBar: INavigationBar?

    val fonts: Map<String, Typeface>

    val pageEventHelper: PageEventHelper

    val document : IDocument

    /**
     * Long duration, set together with the nullable animationOption map.
     */
    var animDuration:Long

    var animationOption: Map<String,Any?>?

    var isDestroy : Boolean

    /**
     * Mutable flag on the page, next to isDestroy and pageUrl.
     */
    var isChild : Boolean

    var pageUrl : String

    var pageActivity : UniPageActivity?

    var tabsNode : ITabsNode?

    val containerView : View?

    val firstRenderStartTime : Long
    /**
     * Render and layout statistics: Int counts and Long durations, each with separate first-run
     * values.
     */
    val pageRenderCount : Int
    val pageRenderDuration : Long
    val firstPageRenderDuration : Long
    val firstLayoutStartTime : Long
    val pageLayoutCount : Int
    val pageLayoutDuration : Long
    val firstPageLayoutDuration : Long

	fun destroy()

	/**
	 * Two overloads mirror IDocument.createElement: prebuilt node data, or a tag name with a data
	 * map.
	 */
	fun createDocument(@UniRequired documentData: INodeData): IDocument

	fun createDocument(
		@UniRequired tagName: String,
		@UniRequired data:Map<String,Any?>
	): IDocument
	/**
	 * A typed listener for WebViewServiceMessageEvent, returning a wrapper for later removal.
	 */
	fun addWebViewServiceMessageEventListener(function: (event: WebViewServiceMessageEvent) -> Unit): UniCallbackWrapper

    /**
     * Both the event name and the PageEvent payload are required.
     */
    fun dispatchPageEvent(@UniRequired event: String, @UniRequired data: PageEvent)

    /**
     * Generic over the event type; addPageEventListener below fixes it to PageEvent.
     */
    fun <T : Event> addEventListener(
        @UniRequired event: String,
        @UniRequired function: (event: T) -> Unit
    ): UniCallbackWrapper

    fun addPageEventListener(
        @UniRequired event: String,
        @UniRequired function: (event: PageEvent) -> Unit
    ): UniCallbackWrapper

    /**
     * Removes by event name plus wrapper; the overload further down takes only the wrapper.
     */
    fun removeEventListener(@UniRequired event: String, @UniRequired callbackWrapper: UniCallbackWrapper)

    fun addPageScrollEventListener(function: (event: PageScrollEvent) -> Unit): UniCallbackWrapper

    fun addNavigationBarButtonTapListener(function: (event: NavigationBarButtonTapEvent) -> Unit): UniCallbackWrapper

    fun addNavigationBarSearchInputChangedListener(function: (event: NavigationBarSearchInputEvent) -> Unit): UniCallbackWrapper

    fun addNavigationBarSearchInputClickedListener(function: (event: PageEvent) -> Unit): UniCallbackWrapper

    fun addNavigationBarSearchInputConfirmedListener(function: (event: NavigationBarSearchInputEvent) -> Unit): UniCallbackWrapper

    fun addResizeEventListener(function: (event: ResizeEvent) -> Unit): UniCallbackWrapper

    fun removeEventListener(@UniRequired callbackWrapper: UniCallbackWrapper)


    /**
     * options is nullable but marked required, so callers pass null explicitly; the callback
     * defaults to an empty lambda.
     */
    fun show(@UniRequired options: Map<String, Any?>?, function: () -> Unit = {})

    fun hide(@UniRequired options: Map<String, Any?>?)

    fun viewToTempFilePath(@UniRequired options: ViewToTempFilePathOptions)

    fun updateStyle(@UniRequired style: Map<String, Any?>)

    fun loadFontFace(@UniRequired options: NativeLoadFontFaceOptions)

    fun startPullDownRefresh()

    fun stopPullDownRefresh()

    /**
     * Same option and callback pattern as show, while hide takes no callback.
     */
    fun close(@UniRequired options : Map<String, Any?>?, function: () -> Unit = {})

	/**
	 * key is an Int state code, and vararg params carry any extra values.
	 */
	fun dispatchActivityState(@UniRequired key:Int, vararg params:Any?)

    /**
     * The callback defaults to an empty lambda, as in IDocument.startRender.
     */
    fun startRender(callback: () -> Unit = {})

    enum class Type {
        DEFALUT,
        POPUP
    }
}
