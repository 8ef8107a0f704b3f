/*
 * Acts as the document for one uniapp page. Most node properties and operations are passed
 * straight to the page node's body, and the document keeps its own id-keyed registry of the nodes
 * it creates. Element, text and comment creation registers each node under its id, and lookups by
 * id, tag or membership search that registry rather than the tree. Rendering starts with one
 * initial batch in startRender. Later batches come from notifyLayout, which an atomic flag guards
 * until the batch callback clears it. Callbacks waiting for native rendering are queued until
 * onLayoutFinish drains them, and destroy resets the id counter and the registry.
 */
package io.dcloud.uniapp.dom

import android.app.Activity
import android.view.View
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.appframe.UniApp
import io.dcloud.uniapp.appframe.UniPage
import io.dcloud.uniapp.dom.node.CommentNode
import io.dcloud.uniapp.dom.node.NodeData
import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.IBatchCallBack
import io.dcloud.uniapp.interfaces.IDomManager
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.runtime.CSSStyleDeclaration
import io.dcloud.uniapp.runtime.DOMRect
import io.dcloud.uniapp.runtime.DrawableContext
import io.dcloud.uniapp.runtime.Event
import io.dcloud.uniapp.runtime.IDocument
import io.dcloud.uniapp.runtime.INode
import io.dcloud.uniapp.runtime.ITextNode
import io.dcloud.uniapp.runtime.MouseEvent
import io.dcloud.uniapp.runtime.TakeSnapshotOptions
import io.dcloud.uniapp.runtime.TouchEvent
import io.dcloud.uniapp.util.AppTimeTrace
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UniCallbackWrapper
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

class UniNativeDocument(page: UniPage) : IDocument{
    override fun onLayoutStart() {}

    /**
     * Stored once by startRender and run by onFirstCalculateLayoutComplete. It stays stored, so
     * each later call of that method runs it again.
     */
    private var calculatedCallback : (()->Unit)? = null
    var page: UniPage = page

    var app: UniApp = page.app as UniApp

    val TAG = "UniNativeDocument"

    /**
     * Source of generated ids for createElement(tagName), createElement(tagName, data) and
     * createComment. The post-increment makes the first id "0", then "1", and so on. destroy
     * resets it to 0. Ids passed to createElement(id, tagName) are not checked against it, so a
     * later registration under the same id replaces the earlier entry.
     */
    private var idCounter = 0

    /**
     * Maps id to node for everything created here. getElementById, getElementsByTagName and
     * contains read it. The id setter, replaceChild, removeNode and destroy change it, and
     * removing a node from the tree alone leaves its entry in place.
     */
    private var nodes = mutableMapOf<String, INode>()

    // DOM 管理器
    private var domManager: IDomManager = page.app.domManager

    /**
     * The cast to UniDomManager throws ClassCastException if the app's manager is another
     * IDomManager implementation. The body node and frame view read elsewhere both come from this
     * page node.
     */
    private var pageNode = PageNode(page, this, domManager as UniDomManager)

    /**
     * Makes startRender run its batch only once until destroy sets it back to false.
     */
    private var isRender: Boolean = false

    /**
     * The setter writes only the backing field, which the getter never reads, so reads always
     * return the body's value. The same applies to tagName and lazy.
     */
    override var nodeName: String? = null
        get() = body.nodeName
        set(value) { field = value }

    override var tagName: String? = null
        get() = body.tagName
        set(value) { field = value }

    override var URL: String? = null
    override var activeElement: INode? = null

    /**
     * Counts body.children, so the initial 0 is never returned.
     */
    override var childElementCount: Int = 0
        get() = children.size
    override var clientHeight: Float? = null
    override var clientLeft: Float? = null
    override var clientTop: Float? = null
    override var clientWidth: Float? = null
    override var defaultView: View? = null
        get() = pageNode.frameView
    override var dir: String? = null
    override var location: String? = null
    override var firstElementChild: INode? = null
        get() = body.firstChild
    override var hidden: Boolean = false
    override var lazy: Boolean = false
        get() = body.lazy
        set(value) { field = value }
    override var lastElementChild: INode? = null
        get() = body.lastChild
    override val firstChild: INode?
        get() = body.firstChild
    override val lastChild: INode?
        get() = body.lastChild
    override val nextElementSibling: INode? = null
    override val nextSibling: INode? = null
    override var parentElement: INode? = null
    override var parentNode: INode? = null
    override val previousElementSibling: INode? = null
    override val previousSibling: INode? = null
    override var readyState: String? = null
    override var visibilityState: String? = null
    override var ext: MutableMap<String, Any?> = mutableMapOf()
    override var characterSet: String = ""
    override var children: List<INode> = mutableListOf()
        get() = body.children

    override var style: CSSStyleDeclaration = CSSStyleDeclaration()
        get() = body.style
    override val styleMap: Map<String, Any?>
        get() = body.styleMap

    override val attributeMap: Map<String, Any?>
        get() = body.attributeMap
    override var childNodes: List<INode> = mutableListOf()
        get() = body.childNodes
    override var isConnected: Boolean = true
    override var innerHTML: String? = null
    override var attributes: io.dcloud.uts.Map<String, Any?> = io.dcloud.uts.Map()
        get() = body.attributes
    override var id: String = ""
        get() = body.id
        set(value) {
            // The body id and the registry key change together. The node previously stored under
            // the old id is re-registered under the new one.
            //以新 id 重新登记节点
            val node = nodes.remove(body.id)
            body.id = value
            if (node != null) {
                nodes[value] = node
            }
            field = value
        }

    /**
     * Every delegated member reads this on each access, so it follows whichever bodyNode pageNode
     * holds at that moment.
     */
    override val body: INode
        get() = this.pageNode.bodyNode

    override var classList: UTSArray<String>
        get() = body.classList
        set(value) {
            body.classList = value
        }

    override fun takeSnapshot(options: TakeSnapshotOptions) {
        body.takeSnapshot(options)
    }

    override val scrollHeight: Float
        get() = body.scrollHeight

    override var scrollLeft: Number
        get() = body.scrollLeft
        set(value) {
            body.scrollLeft = value
        }

    override var scrollTop: Number
        get() = body.scrollTop
        set(value) {
            body.scrollTop = value
        }

    override val scrollWidth: Float
        get() = body.scrollWidth

    override fun scrollTo(x: Number, y: Number) {
        body.scrollTo(x, y)
    }

    override fun scrollBy(x: Number, y: Number) {
        body.scrollBy(x, y)
    }

    override val offsetLeft: Int
        get() = body.offsetLeft
    override val offsetTop: Int
        get() = body.offsetTop
    override val offsetWidth: Int
        get() = body.offsetWidth
    override val offsetHeight: Int
        get() = body.offsetHeight
    override val dataset: Map<String, Any?>
        get() = body.dataset
    override val attributeNames: Array<String>
        get() = body.attributeNames
    override val boundingClientRect: DOMRect
        get() = body.boundingClientRect
    override fun getChildNodeAt(position: Int): INode? {
        return body.getChildNodeAt(position)
    }

    override val nodeId: String
        get() = body.nodeId
    override fun getChildCount() = body.getChildCount()
    override val width: Float
        get() = body.width
    override val height: Float
        get() = body.height
    override val typeName: String
        get() = body.typeName
    override val x: Float
        get() = body.x
    override val y: Float
        get() = body.y
    override val events: Set<String>
        get() = body.events

    override fun invoke(method: String, vararg params: Any?): Any? {
        // params is spread, so body receives the arguments individually.
        return body.invoke(method, *params)
    }

    override fun getAttribute(attributeName: String): String? {
        return body.getAttribute(attributeName)
    }

    override fun getAnyAttribute(attributeName: String): Any? {
        return body.getAnyAttribute(attributeName)
    }

    override val drawableContext: DrawableContext
        get() = body.drawableContext
    override fun hasAttribute(attName: String): Boolean {
        return body.hasAttribute(attName)
    }

    override fun removeAttribute(attrName: String) {
        return body.removeAttribute(attrName)
    }

    override fun setAttribute(name: String, value: String) {
        body.setAttribute(name, value)
    }

    override fun setAnyAttribute(name: String, value: Any) {
        body.setAnyAttribute(name, value)
    }

    override fun blur() {
        body.blur()
    }

    override fun click() {
        body.click()
    }

    override fun focus() {
        body.focus()
    }

    override fun syncStyle(style: Map<String, Any?>) {
        body.syncStyle(style)
    }

    override fun updateAttrs(attrs: Map<String, Any?>) {
        body.updateAttrs(attrs)
    }

    override fun updateStyle(style: Map<String, Any?>) {
        body.updateStyle(style)
    }

    /**
     * Assigns the next counter id, then adds the elapsed time to the page's running total. The
     * nanosecond difference times 1E-6 gives milliseconds; for example, 2,500,000 ns adds 2.5.
     */
    override fun createElement(tagName: String): INode {
        val startTime = AppTimeTrace.nanoTime
        val node = createElement(NodeData(tagName).apply {
            //因为此处需要新建，所以控制 id
            id = (idCounter++).toString()
        })
        this.pageNode.createNodeTotalTime += ((AppTimeTrace.nanoTime - startTime) * 1E-6)
        return node;
    }

    //创建节点时传入就 ID
    override fun createElement(id: String, tagName: String): INode {
        val startTime = AppTimeTrace.nanoTime
        // Uses the caller's id as is and leaves idCounter unchanged, so the same timing is
        // recorded without advancing the generated ids.
        val node = createElement(NodeData(id, tagName))
        this.pageNode.createNodeTotalTime += ((AppTimeTrace.nanoTime - startTime) * 1E-6)
        return node;
    }

    /**
     * All createElement overloads end here. The DOM manager builds the node for this page, and put
     * replaces any node already registered under data.id.
     */
    override fun createElement(data: INodeData): INode {
        val node = domManager.createNode(pageNode, data)
        nodes.put(data.id, node)
        return node;
    }

    override fun createElement(tagName: String, data: Map<String, Any?>): INode {
        val id = (idCounter++).toString()
        // This path records no creation time. DomUtil builds the node data from the map under a
        // freshly counted id.
        return createElement(DomUtil.getNodeData(id, tagName, data))
    }

    /**
     * A text node is a "text" element whose value is data.
     */
    override fun createTextNode(data: String): INode {
        // The cast throws ClassCastException if the manager's "text" node does not implement
        // ITextNode. The value is set after the node is registered.
        val node = createElement("text") as ITextNode
        node.value = data
        return node
    }

    override fun append(vararg nodes: INode) {
    }

    override fun prepend(vararg nodes: INode) {
    }

    override fun remove() {

    }

    /**
     * Comment nodes are built directly rather than through the DOM manager, but they draw ids from
     * the same counter and go into the same registry.
     */
    override fun createComment(text: String): CommentNode {
        val data = NodeData("comment").apply {
            id = (idCounter++).toString()
        }
        val commentNode = CommentNode(data, pageNode)
        commentNode.text = text
        nodes.put(data.id, commentNode)
        return commentNode
    }

    /**
     * First tries the id as a registry key. On a miss it scans the registry in insertion order and
     * returns the first node whose "id" attribute, read through UniUtil.getString, equals it. For
     * example, a node registered as "5" with attribute id="header" is found by
     * getElementById("header") through the scan.
     */
    override fun getElementById(id: String): INode? {
        var node = nodes.get(id)
        if (node == null) {
            for (entry in nodes.entries) {
                //按 id 属性查找
                if (entry.value.attributes.containsKey("id")) {
                    if (UniUtil.getString(entry.value.attributes["id"]) == id) {
                        return entry.value
                    }
                }
            }
        }
        return node;
    }

    /**
     * The match ignores case, so "VIEW" matches a node whose tagName is "view". A null tagName
     * never matches. Registered nodes are included whether or not they are attached to the tree.
     */
    override fun getElementsByTagName(name: String): List<INode> {
        val nodeList = mutableListOf<INode>()
        for (key in nodes.keys) {
            if (name.equals(nodes[key]?.tagName, true)) nodes[key]?.let { nodeList.add(it) }
        }
        return nodeList;
    }

    override fun dispatchEvent(type: String, event: Event) {
        body.dispatchEvent(type, event)
    }

    override fun dispatchEvent(type: String, value: Any?) {
        body.dispatchEvent(type, value)
    }

    override fun dispatchEventWithBubble(type: String, value: Event) {

    }

    override fun <T : Event, R> addEventListener(
        type: String,
        listener: ((event: T) -> R)
    ): UniCallbackWrapper {
        return body.addEventListener(type, listener)
    }

    override fun addTouchEventListener(type: String, listener: (touch: TouchEvent) -> Unit): UniCallbackWrapper {
        return body.addTouchEventListener(type, listener)
    }

    override fun addClickEventListener(listener: (touch: MouseEvent) -> Unit): UniCallbackWrapper {
        return body.addClickEventListener(listener)
    }

    override fun removeEventListener(
        type: String
    ) {

        body.removeEventListener(type)
    }

    override fun <T : Event, R> removeEventListener(
        type: String, listener: ((event: T) -> R)
    ) {
        body.removeEventListener(type, listener)
    }
    override fun removeEventListener(type: String, callbackWrapper: UniCallbackWrapper) {
        body.removeEventListener(type, callbackWrapper)
    }
    /**************************** 兼容操作 ****************************/
    /**
     * 判断是否存在其子元素
     * @param {Node} otherNode 子元素
     *
     * @returns {boolean} true包含，false不包含
     */
    override fun contains(otherNode: INode): Boolean {
        // Checks registry membership, not tree position, so any node created by this document
        // returns true even if it was never appended.
        return nodes.containsValue(otherNode)
    }

    /**
     * 向div中动态添加元素
     */
    override fun appendChild(aChild: INode) {
        body.appendChild(aChild)
    }

    override fun cloneNode(): INode {
        return body.cloneNode()
    }

    override fun getContainerView(function: (containerView: View?) -> Unit) {
        body.getContainerView(function)
    }

    /**
     * 判断是否存在子节点
     *
     * @returns {boolean} true存在，false不存在
     */
    override fun hasChildNodes(): Boolean {
        // Reads childNodes, which resolves to body.childNodes.
        return childNodes.isNotEmpty()
    }

    /**
     * 将一个节点插入到已有元素的前面（创建&动态添加）
     */
    override fun insertBefore(
        child: INode
    ): INode? {

        return body.insertBefore(child)
    }

    override fun insertBefore(child: INode, anchor: INode?): INode? {
        return body.insertBefore(child, anchor)
    }

    /**
     * 判断节点之间是否相等
     * @param {Node} otherNode 要比较的节点
     *
     * @returns {boolean} true相等，false不相等
     */

    override fun isEqualNode(otherNode: INode): Boolean {

        // Compares by identity with the body, so only the body node itself counts as equal.
        return body === otherNode
    }

    override fun removeChild(child: INode, destroy: Boolean, callback: (() -> Unit)?): INode? {
        return body.removeChild(child, destroy, callback)
    }

    /**
     * 替换已存在的子节点
     */

    override fun replaceChild(newChild: INode, oldChild: INode): INode? {
        //查找兄弟节点在childNodes中的位置
        val brotherIndex = childNodes.indexOf(oldChild)
        // Returns null before changing anything when oldChild is not a direct child of the body,
        // so the registry stays unchanged.
        if (brotherIndex == -1) return null

        // Detaches newChild from its current parent first so it does not end up in two places in
        // the tree.
        if (newChild.isConnected) {
            newChild.parentNode?.removeChild(newChild)
        }
        // Moves the registry entry: the old id is dropped and the new node is stored under its own
        // id.
        nodes.remove(oldChild.id)
        nodes.put(newChild.id, newChild)
        // The body swaps the two through its own tree operations.
        return this.body.replaceChild(newChild, oldChild)
    }

    override fun <T : INode> getRealDomNodeById(id: String): T? {
        // T is erased at runtime, so the cast only checks INode. A node of the wrong subtype fails
        // later, where the caller uses it as T.
        return getElementById(id) as? T
    }

    override fun getContainerView(): View? {
        return defaultView
    }

    /**
     * Runs only on the first call. It stores the layout callback, records the page's render start
     * time in milliseconds, and starts a batch with no completion callback, so isRenderStart is
     * not touched by this first render.
     */
    override fun startRender(callback : ()->Unit){
        if(!this.isRender) {
            this.isRender = true
            this.calculatedCallback = callback
            val appTimeInfo = AppTimeTrace.getAppTimeInfo(app.appid)
            val pageTimeInfo = appTimeInfo.getPageTimeInfo(page.pageId)
            pageTimeInfo.startRenderTime = AppTimeTrace.getTimeMillis().toLong()
            domManager.batch(documentElement = pageNode, null)
        }
    }

    /**
     * Runs the callback stored by startRender. Nothing happens if startRender was never called.
     */
    fun onFirstCalculateLayoutComplete() {
        calculatedCallback?.invoke()
    }

    /**
     * Set to true just before notifyLayout schedules a batch and cleared when that batch completes
     * or is cancelled, so only one notifyLayout batch is outstanding at a time.
     */
    private val isRenderStart = AtomicBoolean(false)
    private var renderCallBack : IBatchCallBack = object : IBatchCallBack{
        override fun complete() {
            isRenderStart.set(false)
        }
        override fun cancel() {
            isRenderStart.set(false)
        }
    }
    /**
     * Each early return leaves the flag unset. It returns when a batch is in flight, when the page
     * is paused, when nothing is dirty, or when the body has no children.
     */
    override fun notifyLayout() {
        if(isRenderStart.get()){
            return;
        }
        if(pageNode.isPause){
            return;
        }
        // Proceeds when the body has its own updates, the manager holds a pending task for this
        // page, or a descendant is dirty.
        if(!((pageNode.bodyNode != null && pageNode.bodyNode.hasUpdates()) || domManager.hasDomTask(pageNode) || pageNode.bodyNode.isDescendantDirty)){
            return;
        }
        if(pageNode.bodyNode == null || !pageNode.bodyNode.hasChildNodes())
        {
            return
        }
        isRenderStart.set(true)
        //根据页面配置 判断是否走单线程模式
        if(app.appConfig.singleThread  && UniSDKEngine.queueManager.isOnUIThread() || UniSDKEngine.queueManager.isOnDomThread()){
            domManager.batch(documentElement = pageNode, renderCallBack)
        }else{
            UniSDKEngine.queueManager.runOnDomQueue {
                domManager.batch(documentElement = pageNode, renderCallBack)
            }
        }
    }

    /**
     * Clears the counter, the render guard and the registry, and destroys the page node. The
     * waiting callbacks, isRenderStart and calculatedCallback are left as they are.
     */
    override fun destroy(){
        idCounter = 0
        isRender = false
        this.pageNode.destroy()
        nodes.clear()
    }

    override fun runAsyncDomTask(function: () -> Any?, callback: (Any?) -> Unit) {
        pageNode.domManager.runAsyncDomTask(function, callback)
    }

    fun stopPullDownRefresh() {
        pageNode.stopPullDownRefresh()
    }

    fun startPullDownRefresh() {
        pageNode.startPullDownRefresh()
    }

    fun initPageView(activity: Activity){
        pageNode.initView(activity)
    }

    /**
     * Drops only the registry entry and leaves the tree untouched.
     */
    fun removeNode(id: String) {
        nodes.remove(id)
    }

    /**
     * 事件分配
     */
    fun dispatchActivityState(key: Int, vararg params: Any?) {
        pageNode.dispatchActivityState(key, *params)
    }

    /**
     * Holds callbacks deferred by waitNativeRender until onLayoutFinish.
     */
    private val waitNativeRenderCallBacks = ArrayList<()->Unit>()
    /**
     * Runs the callback at once when no DOM task is pending and no descendant is dirty. Otherwise
     * it waits for the next onLayoutFinish.
     */
    override fun waitNativeRender(callback: () -> Unit) {
        if(domManager.hasDomTask(pageNode) || pageNode.bodyNode.isDescendantDirty) {
            waitNativeRenderCallBacks.add(callback)
            return
        }
        callback.invoke()
    }

    override fun onLayoutFinish() {
        // Each callback is removed from the front before it runs, so callbacks run in arrival
        // order. One queued during the loop is also run in the same pass; for example, with [a,
        // b], a runs, then b.
        while(waitNativeRenderCallBacks.size > 0){
            waitNativeRenderCallBacks.removeAt(0).invoke()
        }
    }

    override fun querySelector(selector: String): INode? {
        return body.querySelector(selector)
    }

    override fun querySelectorAll(selector: String): UTSArray<INode>? {
        return body.querySelectorAll(selector)
    }

}
