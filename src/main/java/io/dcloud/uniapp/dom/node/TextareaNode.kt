/*
 * A form-control node for a textarea that forwards focus, blur, reset and value writes to its
 * TextareaComponent on the UI queue. Each forwarded call does nothing when the component is
 * missing or is not a TextareaComponent. Reading value queries the component directly on the
 * calling thread. The node takes no children.
 */
package io.dcloud.uniapp.dom.node

import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.ui.component.TextareaComponent

open class TextareaNode(data: INodeData, pageNode: PageNode) :
    UniFormControlElement<String>(data, pageNode) {

    override fun applyDefaultStyle() {
        val autoHeight = attributes["autoHeight"]
        // Only an autoHeight attribute that is exactly Boolean true removes the height style.
        if (autoHeight != null && autoHeight is Boolean && autoHeight) {
            style.removeProperty("height")
        }
    }

    override fun focus() {
        UniSDKEngine.getQueueManager().runOnUIQueue {
            (getComponent() as? TextareaComponent)?.focus()
        }
    }

    override fun blur() {
        UniSDKEngine.getQueueManager().runOnUIQueue {
            (getComponent() as? TextareaComponent)?.blur()
        }
    }

    override fun reset() {
        UniSDKEngine.getQueueManager().runOnUIQueue {
            (getComponent() as? TextareaComponent)?.reset()
        }
    }

    /**
     * Gives an empty string when no TextareaComponent is attached or its value is null.
     */
    override var value: String get() =  (getComponent() as? TextareaComponent)?.value?:""
    set(value) {  UniSDKEngine.getQueueManager().runOnUIQueue {
        (getComponent() as? TextareaComponent)?.value=value
    }}

    override fun checkChildrenTag(name: String): Boolean {
        return false
    }
}
