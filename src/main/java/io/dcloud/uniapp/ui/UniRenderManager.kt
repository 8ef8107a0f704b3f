/*
 * Collects render work per component and applies it in batches. Callers such as addComponent,
 * updateAttrs and updateLayout do not touch views directly; they queue RenderTask closures in a
 * RenderTaskSet keyed by component id, and the component itself goes into an ordered list. batch()
 * then runs five phases in a fixed order: remove, create, layout, update, other. Each phase covers
 * every queued component before the next phase starts, and afterwards both collections are
 * cleared. The sync branches of updateAttrs and updateStyles, the recursive host-view helpers and
 * the id lookups run immediately, outside the queue.
 */
package io.dcloud.uniapp.ui

import io.dcloud.uniapp.appframe.UniApp
import io.dcloud.uniapp.dom.UniDomPropsBinding
import io.dcloud.uniapp.dom.node.DomNode
import io.dcloud.uniapp.dom.node.list.ListItemNode
import io.dcloud.uniapp.runtime.Event
import io.dcloud.uniapp.runtime.INode
import io.dcloud.uniapp.runtime.PageEvent
import io.dcloud.uniapp.ui.component.IComponent
import io.dcloud.uniapp.ui.component.IComponentData
import io.dcloud.uniapp.ui.component.IContainerComponent
import io.dcloud.uniapp.ui.view.refresh.wrapper.BounceSmartScrollerView
import io.dcloud.uniapp.ui.view.scroller.IScrollerView
import io.dcloud.uniapp.util.LogUtils

import java.util.ArrayList
import java.util.LinkedHashMap

import kotlin.math.roundToInt

/**
 * 渲染管理器，可收集所有的渲染事件，批量生效，提高渲染时的性能
 */
class UniRenderManager(val app: UniApp) {
  val TAG = "UniRenderManager"

  // 渲染组件
  private val renderComponent: MutableList<IComponent> = ArrayList()

  // 渲染对应存储的任务
  private val renderComponentTasks: MutableMap<String, RenderTaskSet> = LinkedHashMap()

  /**
   * 将组件添加到等待修改的[renderComponentTasks]列表里
   */
  private fun addUpdateComponent(component: IComponent?): RenderTaskSet? {
    // A null component returns null, so the caller's task is silently dropped. The list is
    // deduplicated with contains, but the task set is looked up by id, so a second instance with
    // the same id shares the first instance's set.
    component?.let {
      if (!renderComponent.contains(it)) {
        renderComponent.add(it)
      }
      if (!renderComponentTasks.containsKey(it.id)) {
        renderComponentTasks[it.id] = RenderTaskSet(it)
      }
      return renderComponentTasks[it.id]
    }
    return null
  }

  /**
   * 执行组件的处理
   */
  fun batch() {
    // Start callbacks reach every queued, non-destroyed component before any task runs.
    onRenderStart()
    // An exception in any task aborts the remaining phases, but onRenderFinish still runs, so
    // tasks that did not run are discarded rather than retried.
    try {
      // For example, component B's remove task runs before component A's create task, even when A
      // was queued first.
      renderComponent.forEach {
        // isDestroyed is checked again in every phase, so a child destroyed by a remove task in
        // this loop is skipped by the create, layout, update and other phases.
        if (!it.isDestroyed) {
          // 删除child
          renderComponentTasks[it.id]?.execRemove()
        }
      }
      renderComponent.forEach {
        if (!it.isDestroyed) {
          renderComponentTasks[it.id]?.execCreate()
        }
      }
      renderComponent.forEach {
        if (!it.isDestroyed) {
          renderComponentTasks[it.id]?.execLayout()
        }
      }
      renderComponent.forEach {
        if (!it.isDestroyed) {
          renderComponentTasks[it.id]?.execUpdate()
        }
      }
      renderComponent.forEach {
        if (!it.isDestroyed) {
          renderComponentTasks[it.id]?.execOther()
        }
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
    onRenderFinish()
  }

  /**
   * 回调渲染开始事件
   */
  private fun onRenderStart() {
    renderComponent.forEach {
      if (it != null && !it.isDestroyed) {
        it.onRenderStart()
      }
    }
  }

  /**
   * 回调渲染结束事件
   */
  private fun onRenderFinish() {
    renderComponent.forEach {
      // Components flagged isPreRemove get the start callback but not the finish callback.
      if (it != null && !it.isDestroyed && !it.isPreRemove) {
        it.onRenderFinish()
      }
    }

    // Each set is cleared before the map is dropped, so nothing queued so far carries into the
    // next batch.
    renderComponentTasks.forEach {
      it.value.clear()
    }
    renderComponent.clear()
    renderComponentTasks.clear()
  }

  /**
   * 添加渲染任务
   * @param node 节点
   * @param task 任务
   */
  fun addRenderTask(node: DomNode?, task: RenderTask) {
    // If the node or its component is null, the task is discarded.
    node?.component?.let {
      addUpdateComponent(it)?.addOtherTask(task)
    }
  }

  /**
   * 添加创建组件任务
   * @param component 组件
   */
  fun createComponentHostView(component: IComponent?) {
    val componentData: IComponentData? = component?.componentData
    // A lazy component gets no create task at all and is not queued.
    if (component != null && componentData != null && componentData.lazy) {
      // 延迟加载,不做处理
      return
    }
    component?.let {
      val renderTaskSet = addUpdateComponent(it)
      renderTaskSet?.addCreateTask(object : RenderTask {
        override fun exec(component: IComponent) {
          // These checks run again at execution time because the state may change between queuing
          // and the batch; the hasHostView check keeps a second host view from being created.
          if (!component.componentData.lazy && !component.hasHostView()) {
            component.createComponentHostView()
          }
        }
      })
    }
  }

  /**
   * 删除组件
   * @param child 需要删除的组件
   * @param parent 父组件
   * @param destroy 是否回收资源
   */
  fun removeComponent(child: IComponent?, parent: IComponent?, destroy: Boolean, callback: (() -> Unit)?) {
    // The task is queued on the parent, so exec receives the parent and removes the child from it.
    val removeTask: RenderTask = object : RenderTask {
      override fun exec(component: IComponent) {
        child?.let {
          component.removeChildComponent(it)
          if (destroy) {
            it.destroy()
          }
          // The callback runs only inside the task and only if child is non-null. With a null
          // parent nothing is queued, and the callback never fires.
          callback?.invoke()
        }
      }
    }
    addUpdateComponent(parent)?.addRemoveTask(removeTask)
  }

  /**
   * 添加组件
   * @param child 需要加载的组件
   * @param parent 父组件
   * @param anchor 参照组件
   */
  fun addComponent(child: DomNode, parent: DomNode, realIndex: Int, anchor: DomNode?) {
    val childComponent = child.component
    val parentComponent = parent.component
    // The parent is queued even when the child is skipped below, so it still gets the start and
    // finish callbacks.
    addUpdateComponent(parentComponent)
    // A list item whose x is NaN is not attached yet; updateLayout attaches it later, once its
    // component has no parent.
    if (child is ListItemNode && child.x.isNaN()) {
      return
    }
    // The create task is queued on the child, so exec receives the child, which is attached under
    // anchor's component.
    addUpdateComponent(childComponent)?.addCreateTask(object : RenderTask {
      override fun exec(component: IComponent) {
        parentComponent?.let {
          it.addChildComponent(component, anchor?.component)
          createChildHostView(parentComponent, component)
        }
      }
    })
  }

  /**
   * 加载组件 hostView
   * @param parent 父组件
   * @param component 子组件
   */
  fun createChildHostView(parent: IComponent?, component: IComponent) {
    if (parent == null) {
      return
    }
    val parentData = parent.componentData
    val componentData = component.componentData
    // If either side is lazy, bindData is not called and renderFinish stays unset.
    if (parentData.lazy || componentData.lazy) {
      return
    }
    // A parent that is not a container gets no view work, but the child is still bound and marked
    // finished.
    if (parent is IContainerComponent) {
      if (!parent.hasHostView()) {
        parent.createComponentHostView()
      }
      parent.createChildViewAt(component)
    }
    //内部子节点的的children 不为空，需要绑定数据
    component.bindData()
    component.renderFinish = true
  }

  /**
   * 添加修改组件属性任务
   * @param node 节点
   * @param attrs 属性
   */
  fun updateAttrs(node: DomNode, attrs: Map<String, Any?>, sync: Boolean) {
    if (sync) {
      // Only the entries returned here are merged and applied. An empty result causes no work and
      // no queued task.
      val updateAttrs: Map<String, Any?> = UniDomPropsBinding.checkUpdateProps(node.componentAttrs, attrs)
      if (updateAttrs.isNotEmpty()) {
        // The node's cache is updated right away, even in async mode, so the next diff compares
        // against these values rather than against what the view shows.
        node.componentAttrs.putAll(updateAttrs)
        node.component?.updateComponentAttrs(updateAttrs)
      }
    } else {
      val updateAttrs: Map<String, Any?> = UniDomPropsBinding.checkUpdateProps(node.componentAttrs, attrs)
      if (updateAttrs.isNotEmpty()) {
        node.componentAttrs.putAll(updateAttrs)
        // The task captures this diff. Several calls in one batch queue separate tasks, which run
        // in call order during the update phase.
        addUpdateComponent(node.component)?.addUpdateTask(object : RenderTask {
          override fun exec(component: IComponent) {
            component.updateComponentAttrs(updateAttrs)
          }
        })
      }
    }
  }

  /**
   * 添加添加事件触发，写入组件 map 中
   * @param node 节点
   * @param event 类型
   */
  fun addEvent(node: DomNode, event: String) {
    // Events are registered in the update phase, after the view has been created and laid out in
    // the same batch.
    addUpdateComponent(node.component)?.addUpdateTask(object : RenderTask {
      override fun exec(component: IComponent) {
        component.addEvent(event)
      }
    })
  }

  /**
   * 添加更新组件样式任务
   * @param node 节点
   * @param styles 样式
   */
  fun updateStyles(node: DomNode, styles: Map<String, Any?>, sync: Boolean) {
    if (sync) {
      // Same diff-merge-apply sequence as updateAttrs, applied to componentStyle.
      val updateStyles: Map<String, Any?> = UniDomPropsBinding.checkUpdateProps(node.componentStyle, styles)
      if (updateStyles.isNotEmpty()) {
        node.componentStyle.putAll(updateStyles)
        node.component?.updateComponentStyles(updateStyles)
      }
    } else {
      val updateStyles: Map<String, Any?> = UniDomPropsBinding.checkUpdateProps(node.componentStyle, styles)
      if (updateStyles.isNotEmpty()) {
        node.componentStyle.putAll(updateStyles)
        addUpdateComponent(node.component)?.addUpdateTask(object : RenderTask {
          override fun exec(component: IComponent) {
            component.updateComponentStyles(updateStyles)
          }
        })
      }
    }
  }

  /**
   * 添加更新组件MAP扩展属性任务
   * @param node 节点
   */
  fun updateExtra(node: DomNode) {
    // node.data is read when the task runs, not when it is queued; if it is null then, nothing is
    // applied.
    addUpdateComponent(node.component)?.addUpdateTask(object : RenderTask {
      override fun exec(component: IComponent) {
        node.data?.let {
          component.updateExtra(it)
        }
      }
    })
  }

  /**
   * 添加更新组件扩展属性任务
   * @param node 节点
   * @param extra any 扩展属性对象
   */
  fun updateExtra(node: DomNode, extra: Any) {
    addUpdateComponent(node.component)?.addUpdateTask(object : RenderTask {
      override fun exec(component: IComponent) {
        component.updateExtra(extra)
      }
    })
  }

  /**
   * 添加更新组件位置、宽高任务
   * @param node 节点
   * @param x
   * @param y
   * @param layoutWidth
   * @param layoutHeight
   */
  fun updateLayout(node: DomNode, x: Float, y: Float, layoutWidth: Float, layoutHeight: Float) {
    val component = node.component
    val nodeParent = node.parent 
    // Attaches at the node's current index in its parent before the layout task is queued.
    if (node is ListItemNode && nodeParent != null && component?.parent == null) { // 防止重复添加节点到 parent中
      val index = nodeParent.indexOf(node)
      addComponent(node, nodeParent, index, null)
    }
    addUpdateComponent(component)?.addLayoutTask(object : RenderTask {
      override fun exec(component: IComponent) {
        if (!node.lazy) {
          // If any value is NaN, the task is logged and skipped, so the view keeps its previous
          // frame.
          if (x.isNaN() || y.isNaN() || layoutWidth.isNaN() || layoutHeight.isNaN()) {
            LogUtils.e(TAG, "updateLayout-error x=$x y=$y layoutWidth=$layoutWidth layoutHeight=$layoutHeight id=${node.id} component=$component")
            return
          } else {
            // The edges are rounded, not the size, so adjacent boxes meet without gaps. For
            // example, x=0.4 and width=10.4 give left 0, right round(10.8)=11, width 11; rounding
            // the width alone would give 10.
            val left = x.roundToInt()
            val top = y.roundToInt()

            val right = ((x + layoutWidth)).roundToInt()
            val bottom = ((y + layoutHeight)).roundToInt()

            val width = right - left
            val height = bottom - top
            // Reads node.component at execution time instead of the exec parameter.
            node.component?.updateComponentLayout(left, top, width, height)
          }
        }
      }
    })
  }

  /**
   * 根据 id 查找一个组件
   * @param pageId 页面的 Id
   * @param componentId 组件的 Id
   */
  fun getComponentById(pageId:String,componentId:String):IComponent?{
    // Looks up a page id first, then a popup id; if neither matches, the result is null.
    val page = app.pageManager.findPageById(pageId)?:app.popupManager.findPopupById(pageId)
    val nodeById: INode? = page?.document?.getElementById(componentId)
    // Elements that are not DomNode instances also give null.
    return if (nodeById != null && nodeById is DomNode) {
      nodeById.component
    } else null
  }

  /**
   * 设置新的组件hostView，会将oldNode的hostView赋值到componentView中
   */
  fun replaceComponentView(oldComponent: IComponent?, newComponent: IComponent?) {
    oldComponent?.let {
      // The view is captured before deleteHostView. If newComponent is null, the view is simply
      // removed from the old component.
      val hostView = it.hostView
      it.deleteHostView()
      newComponent?.replaceHostView(hostView)
    }
  }

  /**
   * 删除汇总hostView
   * @param child 需要删除的组件
   */
  fun deleteChildHostView(child: IComponent?) {
    child?.deleteHostView()
  }

  /**
   * 递归删除HostView
   */
  fun deleteHostViewRecursive(component: IComponent?) {
    // Post-order: children lose their host views before their parent does.
    component?.let {
      val childCount  = it.childCount 
      
      (0 until childCount).forEach { i: Int ->
        it.getChildAt(i)?.let { child ->
          deleteHostViewRecursive(child)
        }
      }
      deleteChildHostView(component)
    }
  }

  /**
   * 递归添加[child]节点及所有子节点的HostView,添加了[child]节点以后，会重新更新所有子节点的布局位置
   * @param parent 父组件
   * @param child 子组件
   */
  fun createHostViewRecursive(parent: IComponent?, child: IComponent?) {
    child?.let {
      // Pre-order: the parent's view exists before createChildViewAt is called for its children.
      createChildHostView(parent, it)
      val childCount = it.childCount
      (0 until childCount).forEach { i: Int ->
        it.getChildAt(i)?.let { child ->
          createHostViewRecursive(it, child)
        }
      }
      // 重新布局
      val x = it.componentData.layoutX
      val y = it.componentData.layoutY
      val left = x.roundToInt()
      val top = y.roundToInt()

      val right = (x + it.componentData.layoutWidth).roundToInt()
      val bottom =  (y + it.componentData.layoutHeight).roundToInt()
      
      val width = right - left
      val height = bottom - top
      it.updateComponentLayout(left, top, width, height)
    }
  }

  /**
   * 派发一个组件（Node）事件
   * @param pageId 页面的 Id
   * @param id 事件接收方
   * @param type 事件类型
   * @param value 事件信息
   */
  fun dispatchEventOnNode(pageId:String,id: String, type: String, value: Event) {
    val page = app.pageManager.findPageById(pageId)?:app.popupManager.findPopupById(pageId)
    val nodeById: INode? = page?.document?.getElementById(id)
    // A missing page or node is ignored without error.
    nodeById?.let {
      it.dispatchEvent(type, value)
    }
  }

  /**
   * 派发一个页面事件
   * @param pageId 页面的 Id
   * @param type 事件类型
   * @param value 事件信息
   */
  fun dispatchEventOnPage(pageId:String,type: String, value: Event) {
    val page = app.pageManager.findPageById(pageId)?:app.popupManager.findPopupById(pageId)
    var event: PageEvent? = null
    // Values that are not a PageEvent are dropped, and nothing is dispatched.
    if (value is PageEvent) {
      event = value
    }
    event?.let {
      page?.dispatchPageEvent(type, it)
    }
  }
  
  /**
   * 根据 id 查找组件的滚动视图，若外层包裹了回弹容器则取其内部视图
   */
  fun getScrollerView(pageId: String, id: String): IScrollerView? {
    // Unwraps at most one BounceSmartScrollerView layer; any other wrapper gives null.
    val component = getComponentById(pageId, id)
    if (component != null) {
      var hostView = component.hostView
      if (hostView != null) {
        if (hostView is IScrollerView) {
          return hostView
        } else if (hostView is BounceSmartScrollerView) {
          hostView = hostView.innerView
          if (hostView is IScrollerView) {
            return hostView
          }
        }
      }
    }

    return null
  }
}
