/*
 * Represents a DOM-style element on top of a flex layout node. It keeps style, attributes,
 * dataset, class list and per-type event listeners, and hands tree edits and prop changes to the
 * page's DOM manager, which drives the native component. Style and attribute changes are converted
 * to camelCase and bound through UniDomPropsBinding into component props. Those props are sent to
 * the component at once when it has finished rendering, or buffered in
 * componentStyle/componentAttrs until then. Changes raise an update flag that climbs to ancestors
 * through markUpdated, events run on the DOM queue and bubble through parentNode, and
 * removeNode/destroy tear down children before the node itself.
 */
package io.dcloud.uniapp.dom.node

import android.view.View
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.dom.UniDomPropsBinding
import io.dcloud.uniapp.dom.flexbox.FlexNode
import io.dcloud.uniapp.dom.node.canvas.DrawableCanvas
import io.dcloud.uniapp.extension.convertCamelCase
import io.dcloud.uniapp.extension.toCamelCase
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.runtime.CSSStyleDeclaration
import io.dcloud.uniapp.runtime.DOMRect
import io.dcloud.uniapp.runtime.DrawableContext
import io.dcloud.uniapp.runtime.Event
import io.dcloud.uniapp.runtime.INode
import io.dcloud.uniapp.runtime.ITabsNode
import io.dcloud.uniapp.runtime.MouseEvent
import io.dcloud.uniapp.runtime.TakeSnapshotFail
import io.dcloud.uniapp.runtime.TakeSnapshotOptions
import io.dcloud.uniapp.runtime.TakeSnapshotSuccess
import io.dcloud.uniapp.runtime.TouchEvent
import io.dcloud.uniapp.ui.animation.IAnimation
import io.dcloud.uniapp.ui.animation.UniAnimation
import io.dcloud.uniapp.ui.component.BasicComponent
import io.dcloud.uniapp.ui.component.IComponent
import io.dcloud.uniapp.ui.transition.UniTransition
import io.dcloud.uniapp.util.AppTimeTrace
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uniapp.util.ViewUtils
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UniCallbackWrapper
import io.dcloud.uts.substring
import io.dcloud.uts.toUpperCase
import org.json.JSONException
import java.util.LinkedHashMap

/**
 * The init block below runs during construction, before the properties declared after it (domRect,
 * listeners, component, canvas) are initialized, so an applyDefaultStyle override must not depend
 * on them.
 */
open class DomNode(
  data: INodeData,
  var pageNode: PageNode,
  levelType: FlexNode.Level = FlexNode.Level.DEFALUT
) : PropsNode(levelType), INode {

  companion object {
    // camelCase 白名单，用于判断属性或样式的名字是否需要转小驼峰
    val camelCaseWhiteList: List<String> = emptyList()
    /**
     * Holds only the "data-" prefix; setAnyAttribute makes its own case-insensitive check of the
     * same prefix to fill dataset.
     */
    val camelCasePrefixWhiteList: List<String> = listOf("data-")
  }

  var nodeTypeName: String = ""
  /**
   * 是否单线程模式
   */
  val singleThread = pageNode.getPage().app.getAppConfig().getSingleThread()

  /**
   * 当前节点的类型，默认为 node
   */
  var type: String = "node"
    set

  /**
   * Buffers of component-ready props: initProps binds into them, and updateStyle/updateAttrs add
   * to them while the component is null or has not finished rendering.
   */
  val componentStyle = Map<String, Any?>()
  val componentAttrs = Map<String, Any?>()

  /**
   * Both lock maps are passed to UniDomPropsBinding on every initial and incremental binding; what
   * they hold is decided there.
   */
  val lockStyle = Map<String, Any?>() // 锁定的节点样式
  val lockAttrs = Map<String, Any?>() // 锁定的节点属性

  /**
   * Starts true, so a new node reports updates until the first markUpdateSeen; markUpdated stops
   * climbing at any node whose flag is already true.
   */
  private var nodeUpdated = true // 节点是否有更新
  /**
   *  节点的唯一标识
   */
  override var id: String = data.getId()

  override var ext: MutableMap<String, Any?> = mutableMapOf()

  /**
   * The setter swaps the whole declaration; styleMap, initProps and parseAnimation read whichever
   * declaration is current.
   */
  final override var style: CSSStyleDeclaration get() = _style; set(arg) {
    _style =  arg
  };
  /**
   * 当前节点style
   */
  private var _style = CSSStyleDeclaration(this as INode);

  /**
   * Keys are stored in camelCase: every write converts with convertCamelCase, and
   * getAnyAttribute/hasAttribute convert the queried name with toCamelCase before the lookup.
   */
  final override var attributes: Map<String, Any?> = Map();
  private val _dataset = mutableMapOf<String, Any?>();

  override val dataset: MutableMap<String, Any?>
    get() = _dataset

  init {
    _style.putAll(data.getStyle().convertCamelCase())
    attributes.putAll(data.getAttrs().convertCamelCase())
    applyDefaultStyle()
  }
 open  fun applyDefaultStyle(){}
 override fun setAttribute(name: String, value: String){
   setAnyAttribute(name, value);
 }
 /**
  * The attribute goes through updateAttrs, so it is dropped once the node is destroyed, but
  * dataset is written regardless: for a name starting with "data-" in any case, the rest of the
  * name is lowercased, e.g. "data-UserId" becomes dataset["userid"].
  */
 override fun setAnyAttribute(name: String, value: Any){
   updateAttrs(mapOf(name.toCamelCase() to value));
   if(name.startsWith("data-", true)) {
     dataset[(name.substring(5)).lowercase()] = value;
   }
 }
  /**
   * 节点的布局信息
   */
  var domRect = DOMRect();

  override var classList: UTSArray<String> = UTSArray<String>()

  /**
   * Uses the layout height; NaN, which is what an unlaid node has, yields 0, otherwise the value
   * goes through value2dip.
   */
  override val scrollHeight: Float
    get() {
      val currentHeight: Float = this.height
      if (currentHeight.isNaN()) {
        return 0f
      }
      return UniUtil.value2dip(currentHeight)
    }

  /**
   * The getter always returns 0, so a value assigned here is stored but never read back; scrollTop
   * behaves the same way.
   */
  override var scrollLeft: Number = 0.0f
    get() {
      return 0.0f
    }

  override var scrollTop: Number = 0.0f
    get() {
      return 0.0f
    }

  override val scrollWidth: Float
    get() {
      val width: Float = this.width
      if (width.isNaN()) {
        return 0f
      }
      return UniUtil.value2dip(width)
    }

  /**
   * 存储了当前节点添加的事件
   */
  private var mEventListeners: MutableMap<String, MutableList<UniCallbackWrapper>> = mutableMapOf()

  /**
   * 当前节点的子节点
   */
  override var childNodes: List<INode> = getMChildren() as MutableList<INode>

  /**
   * childNodes and children are each initialized once from getMChildren() with an unchecked cast;
   * sibling lookups, querySelector, contains and notifyNodeData all iterate childNodes.
   */
  override var children: List<INode> = getMChildren() as MutableList<INode>

  /**
   * 当前节点是否最新的布局已经更新
   */
  var nodeMeasured = false

  var isJustLayout: Boolean = false

  var isVirtualNode = false

  private var mComponent: IComponent? = null

  /**
   * 是否开启懒加载
   */
  private var mLazy: Boolean = false

  /**
   * 当前节点的动画管理
   */
  var mUniTransition: UniTransition? = null

  /**
   * Computed on every read from nodeTypeName in upper case, so the null initializer and any
   * assignment have no effect; tagName works the same way.
   */
  override var nodeName: String? = null
  get() {
    return nodeTypeName.uppercase()
  }

  /**
   * Both parentElement and parentNode expose mParent only when it implements INode, and otherwise
   * return null.
   */
  override var parentElement: INode? = null
  get() {
    return mParent as? INode
  }

  override var parentNode: INode? = null
  get() {
    return mParent as? INode
  }

  override var tagName: String? = null
  get() {
    return nodeTypeName.uppercase()
  }

  /**
   * True whenever parent is non-null; the insertBefore overloads rely on it to detach a child from
   * its old parent before inserting it.
   */
  override var isConnected: Boolean = false
  get() {
    return this.parent != null
  }

  // 仅用来参与布局，不挂载到 View 树上
  var isLayoutOnly: Boolean = false

  /**
   * Set by destroy(); once true, updateAttrs and updateStyle return at once, and isDestroy reports
   * true.
   */
  var destroy: Boolean = false

  override var innerHTML: String? = null

  override var clientHeight: Float? = null

  override var clientLeft: Float? = null

  override var clientTop: Float? = null

  override var clientWidth: Float? = null

  /**
   * Binds the complete current style and attribute maps into the buffered component props, then
   * rebuilds mUniTransition from the full style. This replaces any transition that
   * startTransitionAnimation created earlier.
   */
  fun initProps() {
    // 更新 style 属性
    UniDomPropsBinding.updateStyleProps(this, style.getStyleMap(), lockStyle, componentStyle)
    // attr 属性绑定更新
    UniDomPropsBinding.updateAttrProps(this, attributes, lockAttrs, componentAttrs)
    // 解析动画属性
    parseAnimation()
  }

  open fun onComponentViewCreated(hostView: View) {

  }

  fun setComponent(component: IComponent?) {
    this.mComponent = component
  }

  fun getComponent(): IComponent? {
    return mComponent
  }

  /**
   * setComponent, getComponent and this property all share mComponent; the JvmName annotations
   * keep the property accessors from clashing on the JVM with the explicit
   * getComponent/setComponent functions.
   */
  @get:JvmName("getComponentProp") @set:JvmName("setComponentProp")
  var component: IComponent?
    get() = mComponent
    set(value) {
      mComponent = value
    }

    /**
   * 是否开启懒加载
   */
  override var lazy: Boolean
    get() = mLazy
    set(value) {
      // Assignment propagates to the whole subtree, because each child's setter repeats the loop;
      // children that are not INode are skipped, since getChildNodeAt returns null for them.
      mLazy = value
      for (index in 0 until getChildCount()) {
        getChildNodeAt(index)?.lazy = value
      }
    }

  /**
   * The file name is the current time in milliseconds. Capture and saving run inside the
   * getContainerView callback, which is on the UI queue when a host view exists. The callback then
   * posts the result to the DOM queue, calling success or fail and then complete with the same
   * object.
   */
  override fun takeSnapshot(options: TakeSnapshotOptions) {

    val filePath = "${this.pageNode.getPage().app.getContext().externalCacheDir}/uni-snapshot/${System.currentTimeMillis()}.png"

        this.getContainerView { view ->
            if (view != null) {
                val bitmap = ViewUtils.takeScreenshot(view)
                if (bitmap != null) {
                    // 保存 Bitmap 到文件
                    UniUtil.saveBitmapToFile(bitmap, filePath, true)
                    // 在 DOM 线程上返回成功
                    UniSDKEngine.getQueueManager().runOnDomQueue {
                        val success = TakeSnapshotSuccess(path = filePath)
                        options.success?.invoke(success)
                        options.complete?.invoke(success)
                    }
                } else {
                    UniSDKEngine.getQueueManager().runOnDomQueue {
                        val fail = TakeSnapshotFail(errMsg = "Snapshot failed")
                        options.fail?.invoke(fail)
                        options.complete?.invoke(fail)
                    }
                }
            } else {
                UniSDKEngine.getQueueManager().runOnDomQueue {
                    val fail = TakeSnapshotFail(errMsg = "View not found")
                    options.fail?.invoke(fail)
                    options.complete?.invoke(fail)
                }
            }
        }
  }

  /**
   * Mirrors id; open so that subclasses can report a different identifier.
   */
  open override val nodeId: String get() {
    return this.id
  }

  /**
   * Returns null when there is no parent, when this node is first (index 0) or not found (-1), or
   * when the previous child is not an INode.
   */
  override val previousSibling: INode? get() {
    if (mParent == null) {
      return null
    }
    val index = mParent!!.indexOf(this)
    if (index <= 0) {
      return null
    }
    return mParent!!.getChildAt(index - 1) as? INode
  }

  /**
   * Bounds-checked on both sides, e.g. for the child at index 2 of 3, index + 1 = 3 is not less
   * than 3, so the result is null.
   */
  override val nextSibling: INode? get() {
    val parent = parent
    if (parent != null) {
      val index = parent.indexOf(this)
      if (index >= 0 && index + 1 < parent.getChildCount()) {
        return parent.getChildNodeAt(index + 1)
      }
    }
    return null
  }

  // 标记更新
  open fun markUpdated() {
    if (nodeUpdated) {
      return
    }
    nodeUpdated = true
    val nodeParent = this.parent
    nodeParent?.markUpdated()
  }

  /**
   * Also true when the layout node has a new layout or is dirty; updateAttrs and updateStyle ask
   * this of the body node to decide whether delivery is synchronous.
   */
  open fun hasUpdates(): Boolean {
    return nodeUpdated || hasNewLayout() || isDirty()
  }

  /**
   * Clears only this node's flag and layout mark; children keep theirs.
   */
  open fun markUpdateSeen() {
    nodeUpdated = false
    if (hasNewLayout()) {
      markLayoutSeen()
    }
  }

  /**
   * Appends: the index is the current child count and there is no anchor. The insertion itself is
   * done by the page's DOM manager. The child must be a DomNode (cast), and it is first detached
   * from any current parent. When checkChildrenTag rejects the child, nothing changes and null is
   * returned.
   */
  override fun insertBefore(child: INode): INode? {
    if (checkChildrenTag(child.typeName)) {
      if ((child as DomNode).isConnected) {
        child.parentNode?.removeChild(child)
      }
      val childCount = getChildCount()
      pageNode.getDomManager().addChildAt(pageNode, child, this, childCount,  null)
      markUpdated()

      syncTabsStateOnPage(child)
      return child
    }
    return null
  }

  /**
   * The child is detached before the index is computed, so moving an existing child of this node
   * uses the index after that removal. An anchor that is found, e.g. b in [a, b, c], gives index
   * 1; a null anchor or one that is not a child here appends at the end.
   */
  override fun insertBefore(child: INode, anchor: INode?): INode? {
    if (checkChildrenTag(child.typeName)) {
      if ((child as DomNode).isConnected) {
        child.parentNode?.removeChild(child)
      }
      val index = if (childNodes.indexOf(anchor) != -1 && anchor != null) {
        indexOf(anchor as DomNode)
      } else {
        getChildCount()
      }
        pageNode.getDomManager().addChildAt(pageNode, child, this, index, anchor as? DomNode)
      markUpdated()

      syncTabsStateOnPage(child)
      return child
    }
    return null
  }

  /**
   * Accepts every type name by default; when an override returns false, both insertBefore
   * overloads return null without changing anything.
   */
  open fun checkChildrenTag(name: String): Boolean {
    return true
  }

  /**
   * For a real child, the node is taken out of the local list first, and the DOM manager then
   * handles the native side with the destroy flag and callback. For a non-child, the callback runs
   * at once and null is returned. markUpdated runs in both cases, while the tabs state is synced
   * only after an actual removal.
   */
  override fun removeChild(child: INode, destroy: Boolean, callback: (() -> Unit)?): INode? {
    val index = indexOf(child as DomNode)
    val node = if (index >= 0) {
      val childAt = removeChildAt(index) as INode
      pageNode.getDomManager().removeChild(pageNode.getPageId(), child, this, destroy, callback)
      childAt
    } else {
      callback?.invoke()
      null
    }
    markUpdated()
    if (node != null) syncTabsStateOnPage(child, true)
    return node
  }

  /**
   * 获取指定位置的子节点
   */
  override fun getChildNodeAt(index: Int): INode? {
    val childNode = getChildAt(index)
    if (childNode is INode) {
      return childNode
    }
    return null
  }

    /**
   * 更新属性，但不触发渲染
   */
   fun updateAttrsWithoutRender(attrs: kotlin.collections.Map<String, Any?>) {
    if (attrs.isEmpty()) {
      return
    }
    val convertCamelCaseAttrs = attrs.convertCamelCase()
    this.attributes.putAll(convertCamelCaseAttrs)
  }

  /**
   * Flow: the names are camelCased, then diffed against the current attributes, and only the
   * changed entries are merged and bound into a fresh map. That map is sent to the DOM manager if
   * the component has finished rendering, otherwise buffered. The page call counter and elapsed
   * time are added even when the diff is empty. isSync is true only when the body node has no
   * pending updates.
   */
  override fun updateAttrs(attrs: kotlin.collections.Map<String, Any?>){
    if(attrs.isEmpty() || destroy == true) return
    pageNode.setRunUpdateAttrsCount(pageNode.getRunUpdateAttrsCount() + 1);
    val innerLaunchTimeTrace = AppTimeTrace.recordTimeMethod {
      val convertCamelCaseAttrs = attrs.convertCamelCase()
      val diffAttrs = UniDomPropsBinding.checkUpdateProps(attributes, convertCamelCaseAttrs)
      if (diffAttrs.isEmpty()) {
        return@recordTimeMethod
      }
      attributes.putAll(diffAttrs)
      val componentAttrs = mutableMapOf<String, Any?>()
      // 将变化的属性绑定到本次需要更新的组件属性中
      UniDomPropsBinding.updateAttrProps(this, diffAttrs, lockAttrs, componentAttrs)
      if (componentAttrs.isEmpty()) {
        return@recordTimeMethod
      }
      val component = mComponent
      if (component != null && component.isRenderFinish()) {
        val isSync = !pageNode.getBodyNode().hasUpdates() && component.isRenderFinish()

          pageNode.getDomManager().updateAttrs(pageNode.getPageId(), this, componentAttrs,  isSync)

      } else {
        // 组件还没进行渲染
        this.componentAttrs.putAll(componentAttrs)
      }
    }
    pageNode.setRunUpdateAttrsTotalTime(pageNode.getRunUpdateAttrsTotalTime() + innerLaunchTimeTrace)
  }

  /**
   * Unlike updateAttrs, the whole input is merged into style without diffing. Binding then runs on
   * whatever startTransitionAnimation returns, which may be a copy carrying updated transition
   * parameters. Delivery versus buffering follows the same render-finished and body-updates rule
   * as attributes.
   */
  override fun updateStyle(style: kotlin.collections.Map<String, Any?>) {
    if (style.isEmpty() || destroy == true) {
      return
    }
    pageNode.setRunUpdateStyleCount(pageNode.getRunUpdateStyleCount() + 1);
    val innerLaunchTimeTrace = AppTimeTrace.recordTimeMethod {
      if (style.isNotEmpty()) {
        // 获取数据进行更新到 _style 中
        this.style.putAll(style)
        val componentStyle = mutableMapOf<String, Any?>()
        // 更新 transition 或 animation 属性的值。
        val currentStyle = startTransitionAnimation(style)
        if (currentStyle.isNotEmpty()) {
          UniDomPropsBinding.updateStyleProps(this, currentStyle, lockStyle, componentStyle)
          if (componentStyle.isNotEmpty()) {
            val component = mComponent
            if (component != null && component.isRenderFinish()) {
              val isSync = !pageNode.getBodyNode().hasUpdates() && component.isRenderFinish()

                pageNode.getDomManager().updateStyles(pageNode.getPageId(), this, componentStyle, isSync)

            } else {
              // 此时节点还没渲染出来，将样式存入暂存
              this.componentStyle.putAll(componentStyle)
            }
          }
        }
      }
    }
    pageNode.setRunUpdateStyleTotalTime(pageNode.getRunUpdateStyleTotalTime() + innerLaunchTimeTrace)
  }

  /**
   * Sends a null value through updateAttrs, which also handles the camelCase conversion;
   * hasAttribute treats a null value as absent.
   */
  override fun removeAttribute(attrName: String) {
    updateAttrs(mapOf(attrName to null))
  }

  override fun getAttribute(attributeName: String): String? {
    return getAnyAttribute(attributeName)?.toString()
  }

  override fun getAnyAttribute(attributeName: String): Any? {
    return attributes.get(attributeName.toCamelCase())
  }

  override val styleMap: MutableMap<String, Any?> get() {
    return this.style.getStyleMap()
  }

  /**
   * Returns the attributes object itself, so writes made through it bypass diffing, binding and
   * the component.
   */
  override val attributeMap: MutableMap<String, Any?> get() {
    return this.attributes
  }

  /**
   * With a host view, the callback is posted to the UI queue and reads the host view when it runs,
   * so it can still receive null. Without a host view, it runs synchronously on the caller's
   * thread with null.
   */
  override fun getContainerView(function: (hostView: View?) -> Unit) {
    if (mComponent != null && mComponent!!.hasHostView()) {
        UniSDKEngine.getQueueManager().runOnUIQueue {
            function.invoke(mComponent?.getHostView())
        }
    } else {
    function.invoke(null)
    }
  }
  /**
   * Per-key hooks for subclasses; the style hook defers to PropsNode.updateProps, while the base
   * attribute hook handles no key and returns false.
   */
  open fun setStyleProp(key: String, value: Any?, componentProps: MutableMap<String, Any?>?)  :Boolean{
    return updateProps(key, value, componentProps)
  }
  open  fun setAttrProp(key: String, value: Any?, componentProps: MutableMap<String, Any?>?): Boolean {return false}

  /**
   * 添加指定类型的事件监听
   */
   override fun <T : Event, R : Any?> addEventListener(
    type: String,
    listener: (T) -> R
  ): UniCallbackWrapper {
    // Listeners are kept in insertion order per type, and the same function added twice is stored
    // twice. The DOM manager registers the event natively only for the first listener of a type,
    // and only when the component already has a host view; otherwise the type is recorded locally
    // and appears in events.
    var mEventListener = mEventListeners.get(type)
    var isNoExist = false
    if (mEventListener == null) {
      mEventListeners.put(type, mutableListOf())
      mEventListener = mEventListeners.get(type)
      isNoExist = true
    }
    val uniCallback = UniCallbackWrapper(listener)
    mEventListener?.add(uniCallback)
    if (isNoExist == true && mComponent != null && mComponent!!.hasHostView()) {
      pageNode.getDomManager().addEvent(this, type)
      markUpdated()
    }
    return uniCallback
  }

  /**
   * Same registration rule as addEventListener, fixed to the "click" type.
   */
  override fun addClickEventListener(listener: (MouseEvent) -> Unit): UniCallbackWrapper {
    var mEventListener = mEventListeners.get("click")
    var isNoExist = false
    if (mEventListener == null) {
      mEventListeners.put("click", mutableListOf())
      mEventListener = mEventListeners.get("click")
      isNoExist = true
    }
    val uniCallback = UniCallbackWrapper(listener)
    mEventListener?.add(uniCallback)
    if (isNoExist == true && mComponent != null && mComponent!!.hasHostView()) {
      pageNode.getDomManager().addEvent(this, "click")
      markUpdated()
    }
    return uniCallback
  }

  /**
   * Same registration rule as addEventListener for the given touch type.
   */
  override fun addTouchEventListener(type: String, listener: (TouchEvent) -> Unit): UniCallbackWrapper {
    var mEventListener = mEventListeners.get(type)
    var isNoExist = false
    if (mEventListener == null) {
      mEventListeners.put(type, mutableListOf())
      mEventListener = mEventListeners.get(type)
      isNoExist = true
    }
    val uniCallback = UniCallbackWrapper(listener)
    mEventListener?.add(uniCallback)
    if (isNoExist == true && mComponent != null && mComponent!!.hasHostView()) {
      pageNode.getDomManager().addEvent(this, type)
      markUpdated()
    }
    return uniCallback
  }
  /**
   * Returns the earliest wrapper for the type; the shown removal paths drop a type as soon as its
   * list empties, so a stored list is never empty here.
   */
  fun getUniCallbackWrapper(type: String): UniCallbackWrapper? {
    return mEventListeners.get(type)?.get(0)
  }

  /**
   * 移除该类型对应的全部回调事件
   */
  override fun removeEventListener(type: String) {
    // Drops every listener of the type and tells the component directly rather than going through
    // the DOM manager; no update is marked.
    mEventListeners.remove(type)
    mComponent?.removeEvent(type)
  }

  /**
   * Matches by identity of the held function; if the listener was added more than once, the last
   * match is removed, one per call, and an emptied list removes the whole type.
   */
  override fun <T : Event, R : Any?> removeEventListener(
    type: String,
    listener: (T) -> R
  ) {
    val callback = mEventListeners.get(type)
    if (callback != null) {
      var wrapper: UniCallbackWrapper? = null
      for (it in callback) {
          if(it.getHolderFun<T, R>() === listener){
           wrapper = it;
          }
      }
      if(wrapper != null) {
        callback.remove(wrapper);
      }
      if(callback.size == 0){
          removeEventListener(type)
      }
    }
  }

  /**
   * Removes the given wrapper and, once no listeners remain, the whole type together with the
   * component event.
   */
  override fun removeEventListener(type: String, callbackWrapper: UniCallbackWrapper) {
    val callback = mEventListeners.get(type)
    if (callback != null) {
      callback.remove(callbackWrapper)
      if(callback.size == 0){
        removeEventListener(type)
      }
    }
  }

  /**
   * The live key set of the listener map, i.e. every type that currently has at least one
   * listener.
   */
  override val events: Set<String> get() {
    return mEventListeners.keys
  }

  /**
   * 分发或触发某个事件。如 click 等
   */
  override fun dispatchEvent(type: String, value: Event) {
    // target and currentTarget are filled only when unset, so an event re-dispatched from a
    // descendant keeps its original target.
    if (value.target == null) {
      value.target = this
    }
    if(value.currentTarget == null){
      value.currentTarget = this
    }
      // Runs inline on the DOM thread, or on the UI thread in single-thread mode; on any other
      // thread it is posted to the DOM queue.
      if ((singleThread && UniSDKEngine.getQueueManager().isOnUIThread()) || UniSDKEngine.getQueueManager().isOnDomThread()) {
        this.dispatchEventWithBubble(type, value)
    } else {
      UniSDKEngine.getQueueManager().runOnDomQueue {
        this.dispatchEventWithBubble(type, value)
      }
    }
  }

    /**
     * 分发或触发某个事件。如 click 等，这里的类型需要说明，当传递 Event 时，自动走Event的方法
     */
    override fun dispatchEvent(type: String, value: Any?) {
        // Non-Event values get no target and no bubbling; only this node's listeners receive them,
        // on the same thread rule as above.
        if (value is Event) {
            dispatchEvent(type, value)
        } else {
            if ((singleThread && UniSDKEngine.getQueueManager().isOnUIThread()) || UniSDKEngine.getQueueManager().isOnDomThread()) {
                mEventListeners.get(type)?.forEach { callback ->
                    callback.invoke(value)
                }
            } else {
                UniSDKEngine.getQueueManager().runOnDomQueue {
                    mEventListeners.get(type)?.forEach { callback ->
                        callback.invoke(value)
                    }
                }
            }
        }
    }

  /**
   * 将 事件 在自己的节点上分发
   */
  override fun dispatchEventWithBubble(type: String, value: Event) {
    // 派发当前的事件
   mEventListeners.get(type)?.forEach { callback ->
      callback.invoke(value)
    }
    // 以下是事件冒泡
    if (value.bubbles && !value.isStopPropagation()) {
      // All of this node's listeners have already run before the stop check, so stopping
      // propagation affects only ancestors. currentTarget moves to the parent before recursing,
      // and bubbling ends at a node without parentNode.
      value.currentTarget = this.parentNode
      this.parentNode?.dispatchEventWithBubble(type, value)
    }
  }


    /**
     * 获取指定选择器或标签名称的节点
     * @notice 此方法不是直接取子节点来判断，而是往下层层遍历，故不利于性能
     */
    override fun querySelector(selector: String): INode? {
        // Depth-first pre-order search that excludes this node; nodes[0] is the first match in
        // document order.
        val nodes = UTSArray<INode>()
        getSelectorNodes(this, selector, nodes)
        return if (!nodes.isEmpty()) {
            nodes.get(0)
        } else {
            null
        }
    }

    /**
     * 获取指定选择器、标签名称的一组节点集合
     * @notice 此方法不是直接取子节点来判断，而是往下层层遍历，故不利于性能
     */
    override fun querySelectorAll(selector: String): UTSArray<INode>? {
        val nodes = UTSArray<INode>()
        getSelectorNodes(this, selector, nodes, true)
        // Returns null instead of an empty array when nothing matches.
        return if (nodes.isEmpty()) null else nodes
    }

    private fun getSelectorNodes(
        tree: INode,
        selector: String,
        nodes: UTSArray<INode>,
        getAll: Boolean = false
    ) {
        // When getAll is false, a match skips its own descendants, but the caller's loop still
        // visits later siblings, so more than one node can be collected; only the first is used.
        if (tree != this) { // 不能是自身
            if (checkSelectorNode(tree, selector)) {
                nodes.push(tree)
                if (!getAll) { // 只需要一个
                    return
                }
            }
        }
        // 遍历子节点
        for (child in tree.childNodes) {
            getSelectorNodes(child, selector, nodes, getAll)
        }

    }
    /**
     * Supports single simple selectors only: ".x" checks classList, "#x" compares the id
     * attribute, and anything else compares tag names case-insensitively. ".a.b" therefore looks
     * for a class literally named "a.b".
     */
    private fun checkSelectorNode(tree: INode, selector: String) : Boolean {
        if(selector.startsWith(".")) {
            return tree.classList.includes(selector.substring(1))
        } else if(selector.startsWith("#")) {
            var selectValue = selector.substring(1)
            return tree.getAttribute("id") == selectValue
        }
        return tree.tagName?.toUpperCase() == selector.toUpperCase()
    }

    override fun remove(){
        removeNode(null)
    }
    /**
     * Narrows the layout parent to DomNode; any other parent type yields null, which also makes
     * isConnected false.
     */
    override val parent: DomNode?
        get() = super.parent as? DomNode
    /**
     * width, height, x and y are raw layout values; scroll* go through value2dip and offset*
     * through px2dip.
     */
    override val width: Float get() {
        return getLayoutWidth()
    }

    override val height: Float get() {
        return getLayoutHeight()
    }

    override val y: Float get() {
        return getLayoutY()
    }

    override val x: Float get() {
        return getLayoutX()
    }


  /**
   * Re-binds props top-down, the parent before its children; every child must be a DomNode because
   * of the cast.
   */
  fun notifyNodeData() {
    initProps()
    for (node in childNodes) {
      (node as DomNode).notifyNodeData()
    }
  }

  /**
   * 删除节点
   */
  fun removeNode(callback: (() -> Unit)?) {
    // Children are removed last to first, so the indices of those not yet visited stay valid. A
    // node with no parent is torn down synchronously, including its component. Otherwise the
    // parent removes it with destroy=true, and node teardown and the callback run inside the DOM
    // manager's completion callback.
    for (index in getChildCount() - 1 downTo 0) {
      val child = getChildAt(index)
      (child as INode).remove()
    }
    this.getComponent()?.setPreRemove(true)
    if (parent == null) {
      pageNode.removeNode(id)
      this.getComponent()?.destroy()
      this.destroy()
      syncTabsStateOnPage(this, true)
      callback?.invoke()
    } else {
      this.parent?.removeChild(this, true) {
        pageNode.removeNode(id)
        this.destroy()
        syncTabsStateOnPage(this, true)
        callback?.invoke()
      }
    }
  }

  /**
   * A dirty layout sets the flag directly without propagating it to ancestors.
   */
  open fun layoutBefore() {
    if (isDirty()) {
      nodeUpdated = true
    }
  }

  open fun layoutAfter() {

  }

  override fun focus() {
    // 默认空实现
  }

  override fun blur() {
    // 默认空实现
  }

  override fun click() {
    // 默认空实现
  }

  override fun invoke(method: String, vararg params: Any?): Any? {
    return null
  }

  /**
   * Reference identity only; equal content does not count.
   */
  override fun isEqualNode(otherNode: INode): Boolean {
    return this === otherNode
  }

  override fun scrollBy(x: Number, y: Number) {
  }

  override fun scrollTo(x: Number, y: Number) {
  }

  override val typeName: String get() {
    return nodeTypeName
  }

  /**
   * Shallow: the clone has the same id, always the base DomNode type, no children, listeners or
   * component, and is not inserted anywhere.
   */
  override fun cloneNode(): INode {
    return DomNode(NodeData(id = id, type = nodeTypeName, style = style.getStyleMap(), attrs = attributes), pageNode)
  }

  override fun isDestroy(): Boolean {
    return destroy || super.isDestroy()
  }

  /**
   * 销毁函数，主动释放相关引用，如定时器、监听、引用等
   */
  override fun destroy() {
    // Order: base teardown, then listeners cleared, transition cancelled and canvas destroyed. The
    // parent link is then cut, so isConnected becomes false, and the flag is set, which makes
    // updates no-ops. The component reference is dropped but the component is not destroyed here.
    super.destroy()
    mEventListeners.clear()
    mUniTransition?.cancel()
    canvas?.destroy()
    mParent = null
    destroy = true

    this.mComponent = null
  }

  private fun parseAnimation() {
    mUniTransition = UniTransition.fromMap(style.getStyleMap(), this)
  }

  /**
   * With a transition, a LinkedHashMap input, which is what mutableMapOf builds, is passed to
   * updateTranstionParams as-is; any other map is copied first. Without a component the original
   * map is returned, and with a transition property the transition starts and the updated map is
   * returned. Without a transition, one is built from these styles and the input is returned
   * unchanged.
   */
  private fun startTransitionAnimation(styles: kotlin.collections.Map<String, Any?>): kotlin.collections.Map<String, Any?> {
    if (mUniTransition != null) {
      val map = if (styles !is LinkedHashMap<*, *>) styles.toMutableMap() else styles
      mUniTransition!!.updateTranstionParams(map as MutableMap<String, Any?>)
      if (mComponent == null) {
        return styles
      }
      if (mUniTransition!!.hasTransitionProperty(map)) {
        mUniTransition!!.startTransition(map)
        return map
      }
    } else {
      mUniTransition = UniTransition.fromMap(styles, this)
    }
    return styles
  }

  @Throws(JSONException::class)
  fun animate(keyframes: List<kotlin.collections.Map<String, Any?>>, options: Any): IAnimation {
    return UniAnimation(keyframes, options, this)
  }

  override val drawableContext: DrawableContext
    get() {
        // Creates the DrawableCanvas on first access and returns the same one afterwards.
        if (canvas == null) {
            canvas = DrawableCanvas(this)
        }
        return canvas!!
    }

  /**
   * The private setter means only drawableContext assigns it.
   */
  var canvas: DrawableCanvas? = null
    private set

    /**
     * 获取当前元素距离文档左侧的距离
     */
    override val offsetLeft: Int get() {
        // Reads domRect, converts it with px2dip and truncates toward zero with toInt; offsetTop
        // works the same way.
        return UniUtil.px2dip(domRect.getLeft()).toInt()
    }

    /**
     * 获取当前元素距离文档顶部的距离
     */
    override val offsetTop: Int get() {
        return UniUtil.px2dip(domRect.getTop()).toInt()
    }

    /**
     * 获取当前组件的宽度
     */
    override val offsetWidth: Int get() {
        // Uses the layout width through px2dip, truncated; offsetHeight does the same with height.
        return UniUtil.px2dip(this.width).toInt()
    }

    /**
     * 获取当前组件的高度
     */
    override val offsetHeight: Int get() {
        return UniUtil.px2dip(this.height).toInt()
    }

    /**
     * 获取指定组件的下一个兄弟组件
     * @returns 相邻的兄弟组件
     */
    override val nextElementSibling: INode? get() {
        // Returns null when there is no parentNode, when this node is not found, or when it is the
        // last child.
        val parentNode = this.parentNode ?: return null
        val childNodes = parentNode.childNodes
        val index = childNodes.indexOf(this)
        return if (index < 0 || index == childNodes.size - 1) {
            null
        } else {
            childNodes[index + 1]
        }
    }

    /**
     * 获取指定组件的上一个兄弟组件
     * @returns 相邻的兄弟组件
     */
    override val previousElementSibling: INode? get() {
        // Returns null when there is no parentNode or when this node is first or not found.
        val parentNode = this.parentNode ?: return null
        val childNodes = parentNode.childNodes
        val index = childNodes.indexOf(this)
        return if (index <= 0) {
            null
        } else {
            childNodes[index - 1]
        }
    }

    /**
     * 将子节点添加到目标节点上
     *
     * @param aChild 添加的元素
     */
    override fun appendChild(aChild: INode) {
        // Appends through the single-argument insertBefore, so the tag check and the detach from
        // an old parent apply.
        this.insertBefore(aChild)
    }

    /**
     * Checks direct children only, not deeper descendants.
     */
    override fun contains(otherNode: INode): Boolean {
        return this.childNodes.contains(otherNode)
    }

    override fun hasChildNodes(): Boolean {
        return this.childNodes.isNotEmpty()
    }

    /**
     * 在当前元素的子节点列表中，将指定的旧子节点替换为新子节点
     * @param newChild 替换上的新节点
     * @param oldChild 被替换下来的旧节点
     */
    override fun replaceChild(newChild: INode, oldChild: INode): INode? {
        // The new child goes in before the old one, which is then removed without being destroyed
        // and returned; nothing changes when oldChild is not a child here or newChild is rejected.
        if (indexOf(oldChild as DomNode) < 0 || insertBefore(newChild, oldChild) == null) {
            return null
        }
        return removeChild(oldChild)
    }

    /**
     * firstChild and lastChild are null when there are no children.
     */
    override val firstChild: INode? get() {
        return this.childNodes.firstOrNull()
    }

    override val lastChild: INode? get() {
        return this.childNodes.lastOrNull()
    }

    /**
     * 返回后代属性的名称, 属性为响应式
     * @returns 一个包含对象全部属性名称 String 的Array
     */
    override val attributeNames: Array<String> get() {
        // A snapshot array of the camelCase keys, including keys whose value is null.
        return this.attributes.keys.toTypedArray()
    }

    /**
     * 获取对应组件的宽度、高度，以及相对于浏览窗口的左上角的位置。
     * @returns  包括元素的宽度、高度，以及相对于浏览窗口的左上角的位置
     */
    override val boundingClientRect: DOMRect get() {
        // With a component, left and top come from its view location (the component must be a
        // BasicComponent, given the cast) and the size from layout. Without one, all four values
        // come from domRect; both paths go through value2dip.
        val element = this.getComponent()
        if (element != null) {
            val location = (element as BasicComponent<*>).getViewLocation()
            return DOMRect(
                left = UniUtil.value2dip(location[0]),
                top = UniUtil.value2dip(location[1]),
                width = UniUtil.value2dip(this.width),
                height = UniUtil.value2dip(this.height)
            )
        } else {
            return DOMRect(
                left = UniUtil.value2dip(domRect.getLeft()),
                top = UniUtil.value2dip(domRect.getTop()),
                width = UniUtil.value2dip(domRect.getWidth()),
                height = UniUtil.value2dip(domRect.getHeight())
            )
        }
    }

  /**
   * 判断元素是否具有指定的属性
   * @param attName 属性值
   * @return 是否包含此属性
   */
  override fun hasAttribute(attName: String): Boolean {
    // Returns false for a key stored with a null value, such as one cleared by removeAttribute.
    return this.attributes[attName.toCamelCase()] != null
  }

    /**
     * 同步样式，默认直接更新到当前节点的样式
     * @param style 样式的键值对
     */
  override fun syncStyle(style: kotlin.collections.Map<String, Any?>) {
    // Applies the map as an ordinary style update, including the destroyed check, transitions and
    // the choice between delivery and buffering.
    this.updateStyle(style)
  }

  /**
   * Only ITabsNode instances affect the page. Inserting one registers it as the page's tabsNode,
   * and removing any tabs node clears the page's reference, whichever node is registered.
   */
  private fun syncTabsStateOnPage(node: INode, removed: Boolean = false) {
    if (node is ITabsNode) {
      if (removed) {
        pageNode.getPage().tabsNode = null
      } else {
        pageNode.getPage().tabsNode = node
      }
    }
  }

}
