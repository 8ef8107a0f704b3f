/*
 * Groups the render tasks for one component into five separate lists. Each list is filled through
 * its own add method and run in insertion order by its exec method. Callers choose the order in
 * which the lists run, and clear empties all five.
 */
package io.dcloud.uniapp.ui

import io.dcloud.uniapp.ui.component.IComponent

/**
 * 渲染任务集合
 */
class RenderTaskSet(var component: IComponent) {
    /**
     * 更新页面属性任务集合
     */
    val updateTasks = mutableListOf<RenderTask>()

    /**
     * 创建页面任务结合
     */
    val createTasks = mutableListOf<RenderTask>()

    /**
     * 删除页面任务集合
     */
    val removeTasks = mutableListOf<RenderTask>()

    /**
     * 其他操作方法任务集合
     */
    val otherTasks = mutableListOf<RenderTask>()

    /**
     * 布局任务集合
     */
    val layoutTasks = mutableListOf<RenderTask>()

    /**
     * A task already present by equals is skipped, so adding the same task twice runs it once;
     * every other add method follows this rule.
     */
    fun addUpdateTask(task: RenderTask) {
        if (!updateTasks.contains(task)) {
            updateTasks.add(task)
        }
    }

    fun addCreateTask(task: RenderTask) {
        if (!createTasks.contains(task)) {
            createTasks.add(task)
        }
    }

    fun addRemoveTask(task: RenderTask) {
        if (!removeTasks.contains(task)) {
            removeTasks.add(task)
        }
    }

    fun addOtherTask(task: RenderTask) {
        if (!otherTasks.contains(task)) {
            otherTasks.add(task)
        }
    }

    fun addLayoutTask(task: RenderTask) {
        if (!layoutTasks.contains(task)) {
            layoutTasks.add(task)
        }
    }

    /**
     * Each task gets the component held at call time; since component is a var, reassigning it
     * changes what later exec calls receive.
     */
    fun execCreate() {
        createTasks.forEach {
            it.exec(component)
        }
    }

    fun execRemove() {
        removeTasks.forEach {
            it.exec(component)
        }
    }

    fun execUpdate() {
        updateTasks.forEach {
            it.exec(component)
        }
    }

    fun execOther() {
        otherTasks.forEach {
            it.exec(component)
        }
    }

    fun execLayout() {
        layoutTasks.forEach {
            it.exec(component)
        }
    }

    fun clear() {
        createTasks.clear()
        updateTasks.clear()
        otherTasks.clear()
        removeTasks.clear()
        layoutTasks.clear()
    }

}
