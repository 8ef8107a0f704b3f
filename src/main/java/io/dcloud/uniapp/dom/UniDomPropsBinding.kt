/*
 * Works out which props changed and pushes them into a DomNode. Each prop is offered first to the
 * node, and only those the node does not consume are copied into the component's prop map.
 */
package io.dcloud.uniapp.dom

import io.dcloud.uniapp.dom.node.DomNode

object UniDomPropsBinding {

    /**
     * Returns the entries of to that are new or whose value differs by equality from from. Keys
     * present only in from are not reported as removals.
     */
    fun checkUpdateProps(from :Map<String, Any?>?, to :Map<String, Any?>):Map<String, Any?> {
        if (from == null) {
            // With no previous map, the same to instance is returned rather than a copy.
            return to
        }

        val props = mutableMapOf<String, Any?>()
        for (entry in to.entries) {
            if (from.containsKey(entry.key)) {
                if (from[entry.key] != entry.value) {
                    props[entry.key] = entry.value
                }
            } else {
                props[entry.key] = entry.value
            }
        }
        return props
    }

    fun updateStyleProps(node:DomNode, props:Map<String, Any?>, lockProps: Map<String, Any?>?, componentProps:MutableMap<String, Any?>?) {
        updateProps(node, props, lockProps, componentProps, false)
    }

    fun updateAttrProps(node: DomNode, props: Map<String, Any?>, lockProps: Map<String, Any?>?, componentProps:MutableMap<String, Any?>?) {
        updateProps(node, props, lockProps, componentProps, true)
    }

    private fun updateProps(
        node: DomNode,
        props: Map<String, Any?>, lockProps: Map<String, Any?>?, componentProps:MutableMap<String, Any?>?, isAttr: Boolean
    ) {
        // lockProps are added after props, so on a shared key the locked value wins.
        val props = mutableMapOf<String, Any?>().apply {
            putAll(props)
            if (lockProps != null && lockProps.isNotEmpty()) {
                putAll(lockProps)
            }
        }
        if (props.isEmpty()) return
        for (entry in props.entries) {
            val propName: String = entry.key;
            val propValue = entry.value;
            // A true return means the node consumed the prop, so it is not forwarded to
            // componentProps.
            if ((!isAttr && node.setStyleProp(propName, propValue, componentProps)) ||
                (isAttr && node.setAttrProp(propName, propValue, componentProps))
            ) {
                continue
            }
            // When componentProps is null, unconsumed props are dropped.
            componentProps?.put(propName, propValue)
        }
    }

}
