/*
 * Defines a single render step that is run against a component.
 */
package io.dcloud.uniapp.ui

import io.dcloud.uniapp.ui.component.IComponent

interface RenderTask {
    /**
     * 执行渲染
     */
    fun exec(component: IComponent)
}
