/*
 * Gives form-control elements a name property backed by the node's "name" attribute, which reads
 * back as an empty string when the attribute is unset.
 */
package io.dcloud.uniapp.dom.node

import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.runtime.UniFormControl

abstract class UniFormControlElement<T>(data: INodeData, pageNode: PageNode) : DomNode(data, pageNode), UniFormControl<T> {

  override var name: String
    get() {
      return getAttribute("name") ?: ""
    }
    set(value) {
      setAttribute("name", value)
    }
}
