/*
 * Passes web-view commands (back, forward, reload, stop, evalJS) from the node to its component.
 * Each call is posted to the UI queue, and the component is cast to WebViewComponent inside that
 * task. If there is no component, or it is another type, the command is dropped silently.
 */
package io.dcloud.uniapp.dom.node

import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.runtime.IWebViewNode
import io.dcloud.uniapp.ui.component.WebViewComponent

open class WebViewNode(data: INodeData, pageNode: PageNode) : DomNode(data, pageNode), IWebViewNode {
  override fun back() {
    UniSDKEngine.getQueueManager().runOnUIQueue {
      (component as? WebViewComponent)?.back()
    }
  }

  override fun forward() {
    UniSDKEngine.getQueueManager().runOnUIQueue {
      (component as? WebViewComponent)?.forward()
    }
  }

  override fun reload() {
    UniSDKEngine.getQueueManager().runOnUIQueue {
      (component as? WebViewComponent)?.reload()
    }
  }

  override fun stop() {
    UniSDKEngine.getQueueManager().runOnUIQueue {
      (component as? WebViewComponent)?.stop()
    }
  }

  override fun evalJS(js: String) {
    UniSDKEngine.getQueueManager().runOnUIQueue {
      (component as? WebViewComponent)?.evalJS(js)
    }
  }

  /**
   * Returning false for every name means a web-view node accepts no child tags.
   */
  override fun checkChildrenTag(name: String): Boolean {
    return false
  }
}
