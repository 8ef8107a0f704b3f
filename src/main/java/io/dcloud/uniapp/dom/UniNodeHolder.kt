/*
 * Creates DomNode subclasses by reflection through their (INodeData, PageNode) constructor, looked
 * up once per holder.
 */
package io.dcloud.uniapp.dom

import io.dcloud.uniapp.dom.node.DomNode
import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import java.lang.reflect.Constructor

class UniNodeHolder(var clz: Class<out DomNode?>) {
    private var mConstructor: Constructor<out DomNode?>? = null
    fun createInstance(data: INodeData, pageNode: PageNode): DomNode? {
        if (this.mConstructor == null) {
            // getConstructor throws if the class lacks this public constructor.
            this.mConstructor = clz.getConstructor(INodeData::class.java,PageNode::class.java)
        }
        if(null!=mConstructor)
            return mConstructor?.newInstance(data,pageNode)
        return null
    }
}
