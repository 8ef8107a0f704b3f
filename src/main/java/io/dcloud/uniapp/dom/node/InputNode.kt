/*
 * Dom node for the input tag that forwards value writes, focus, blur and reset to its
 * InputComponent, each queued on the UI queue. Reads of value go straight to the component and
 * give an empty string when no component is attached. Every child tag is rejected.
 */
package io.dcloud.uniapp.dom.node

import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.ui.component.InputComponent

/**
 * input标签的Dom节点
 */
class InputNode(data: INodeData, pageNode: PageNode) : UniFormControlElement<String>(data, pageNode) {
    override var value: String
        get() {
            return (getComponent() as InputComponent?)?.getValue() ?: ""
        }
        set(newValue) {
            UniSDKEngine.queueManager.runOnUIQueue {
                (getComponent() as InputComponent?)?.setValue(
                    newValue
                )
            }
        }

    override fun checkChildrenTag(name: String): Boolean {
        return false
    }

    override fun focus() {
        UniSDKEngine.queueManager.runOnUIQueue { (getComponent() as InputComponent?)?.focus() }
    }

    override fun blur() {
        UniSDKEngine.queueManager.runOnUIQueue { (getComponent() as InputComponent?)?.blur() }
    }

    override fun reset() {
        UniSDKEngine.queueManager.runOnUIQueue {
            (getComponent() as InputComponent?)?.reset()
        }
    }
}
