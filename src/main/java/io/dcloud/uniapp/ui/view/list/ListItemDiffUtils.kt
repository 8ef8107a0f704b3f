/*
 * Compares an old and a new INode tree and records the differences as an ordered list of PatchType
 * entries: replace, attribute, style, layout, extra text, create and delete. diff first walks the
 * old tree with diffFromNode and then the new tree with diffToNode, which adds the nodes the old
 * tree lacks. deleteViews and replaceComponentView handle the delete and replace entries on a
 * PageProxy and remove them from the mutable list they are given. doPatch applies the attribute,
 * style, layout and extra entries and skips all other types.
 */
package io.dcloud.uniapp.ui.view.list

import android.text.TextUtils
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.dom.node.DomNode
import io.dcloud.uniapp.dom.node.TextNode
import io.dcloud.uniapp.runtime.INode
import io.dcloud.uniapp.runtime.ITextNode
import io.dcloud.uniapp.util.LogUtils

/**
 * Children are matched by index, never by key, so inserting a child in the middle shows up as
 * changes at every later index.
 */
object ListItemDiffUtils {
    private const val TAG = "ListItemDiffUtils"
    fun diff(from: INode, toNode: INode): ArrayList<PatchType> {
        var patchTypes: ArrayList<PatchType> = ArrayList()
        // Equal ids mean both trees are the same node, so an empty list is returned and neither
        // tree is walked.
        if (from.nodeId == toNode.nodeId) {
            return patchTypes
        }
        // Any exception during the walk is only logged at debug level, and the patches collected
        // before it are still returned, so the caller can get a partial list.
        try {
            diffFromNode(from, toNode, patchTypes)
            diffToNode(from, toNode, patchTypes)
        } catch (throwable: Throwable) {
            LogUtils.d(TAG, "diff: ${throwable.message}")
        }
        return patchTypes
    }

    private fun diffToNode(
        from: INode?,
        toNode: INode?,
        patchTypes: ArrayList<PatchType>
    ) {
        // Stops at null nodes and at new nodes that checkNodeEffective rejects, so the subtree of
        // a rejected node gets no create patches.
        if (from == null || toNode == null || !checkNodeEffective(toNode)) {
            return
        }
        for (i in 0 until toNode.getChildCount()) {
            // Only children past the old node's child count are new here; children at shared
            // indices were already compared by diffFromNode and are only descended into to find
            // deeper additions.
            if (i >= from.getChildCount()) {
                val newNode = toNode.getChildNodeAt(i)
                patchTypes.add(PatchType(Patch.TYPE_CREATE, CreatePatch(newNode)))
                // A new text node also gets an extra patch carrying its text, and every new node
                // gets a layout patch with its current position and size.
                if (TextUtils.equals("text", newNode!!.typeName)) {
                    patchTypes.add(PatchType(Patch.TYPE_EXTRA, ExtraPatch(newNode.nodeId, (newNode as ITextNode).textExtra)))
                }
                // LayoutPatch takes height before width, matching its constructor order.
                patchTypes.add(PatchType(Patch.TYPE_LAYOUT, LayoutPatch(newNode.x, newNode.y, newNode.height, newNode.width, newNode.nodeId)))
            } else {
                diffToNode(from.getChildNodeAt(i), toNode.getChildNodeAt(i), patchTypes)
            }
        }
    }

    private fun diffFromNode(
        from: INode,
        toNode: INode,
        patchTypes: ArrayList<PatchType>
    ) {
        // Nodes of the same type are reused: a replace patch maps the old id to the new one, then
        // attribute, style, layout and text differences are recorded against the new id. Children
        // are walked below whether or not the types match.
        if (TextUtils.equals(from.typeName, toNode.typeName)) {
            val replacePatch: Patch = ReplacePatch(from.nodeId, toNode.nodeId)
            patchTypes.add(PatchType(Patch.TYPE_REPLACE_COMPONENT, replacePatch))
            // diffProps returns only changed or added keys, so an empty map means no attribute
            // patch is needed.
            val diffAttr = diffProps(from.attributeMap as Map<String, Any>, toNode.attributeMap as Map<String, Any>, 0)
            if (diffAttr.isNotEmpty()) {
                val patch: Patch = PropsPatch(diffAttr, toNode.nodeId)
                patchTypes.add(PatchType(Patch.TYPE_ATTR, patch))
            }
            val diffStyle = diffProps(from.styleMap as Map<String, Any>, toNode.styleMap as Map<String, Any>, 0)
            if (diffStyle.isNotEmpty()) {
                val patch: Patch = PropsPatch(diffStyle, toNode.nodeId)
                patchTypes.add(PatchType(Patch.TYPE_STYLE, patch))
            }
            val diffLayout = diffLayout(from, toNode)
            if (diffLayout != null) {
                patchTypes.add(PatchType(Patch.TYPE_LAYOUT, diffLayout))
            }
            val diffExtra = diffExtra(from, toNode)
            if (diffExtra != null) {
                patchTypes.add(PatchType(Patch.TYPE_EXTRA, diffExtra))
            }
        }
        // Children are paired by index; new children beyond the old count are left to diffToNode.
        for (i in 0 until from.getChildCount()) {
            val oldChild = from.getChildNodeAt(i)
            val newChild = if (i < toNode.getChildCount()) toNode.getChildNodeAt(i) else null

            // A same-type pair is compared recursively; otherwise the old child is deleted, and
            // the new child at that index, if one exists, gets create, optional extra and layout
            // patches.
            if (newChild != null && TextUtils.equals(
                    oldChild!!.typeName,
                    newChild.typeName
                )
            ) {
                diffFromNode(oldChild, newChild, patchTypes)
            } else {
                // 类型不同时先创建新节点，再删除旧节点
                if (newChild != null) {
                    val patch: Patch = CreatePatch(newChild)
                    patchTypes.add(PatchType(Patch.TYPE_CREATE, patch))
                    if (TextUtils.equals("text", newChild.typeName)) {
                        val patchExtra: Patch =
                            ExtraPatch(newChild.nodeId, (newChild as ITextNode).textExtra)
                        patchTypes.add(PatchType(Patch.TYPE_EXTRA, patchExtra))
                    }
                    val patchLayout: Patch = LayoutPatch(
                        newChild.x,
                        newChild.y,
                        newChild.height,
                        newChild.width,
                        newChild.nodeId
                    )
                    patchTypes.add(PatchType(Patch.TYPE_LAYOUT, patchLayout))
                }
                // A delete patch is added even when there is no new child at this index, so
                // trailing old children are deleted.
                val patchDelete: Patch = DeletePatch(oldChild!!.nodeId)
                patchTypes.add(PatchType(Patch.TYPE_DELETE_CHILDREN, patchDelete))
            }
        }
    }

    private fun diffProps(
        from: Map<String, Any>?,
        to: Map<String, Any>,
        diffLevel: Int
    ): Map<String, Any> {
        // With no old map, the whole new map counts as the difference.
        if (from == null) {
            return to
        }
        val diffPayload: MutableMap<String, Any?> = hashMapOf()
        // First pass: each old key is compared according to the type of its old value. A key
        // missing from the new map is recorded with a null value. Old values of any other type are
        // not compared in this pass.
        for (key in from.keys) {
            var value: Any? = from[key]
            val newValue = to[key]
            if (value is Boolean) {
                if (newValue == null || value != newValue) {
                    diffPayload[key] = newValue
                }
            } else if (value is Number) {
                val oldValue = value.toDouble()
                // Numbers are compared as doubles, so an old 1 and a new 1.0 are equal, while a
                // non-number new value always counts as changed.
                val isEqual = if (newValue is Number) oldValue == newValue.toDouble() else false
                if (!isEqual) {
                    diffPayload[key] = newValue
                }
            } else if (value is String) {
                if (newValue == null || !TextUtils.equals(value.toString(), newValue.toString())) {
                    diffPayload[key] = newValue
                }
            } else if (value is ArrayList<*>) {
                if (newValue is ArrayList<*>) {
                    val diffArray = diffArray(value, newValue, diffLevel + 1)
                    if (diffArray != null) {
                        // When anything nested differs, the entire new list is stored, not just
                        // the changed elements.
                        diffPayload[key] = newValue
                    }
                } else {
                    diffPayload[key] = newValue
                }
            } else if (value is Map<*, *>) {
                if (newValue is Map<*, *>) {
                    val properties =
                        diffProps(value as Map<String, Any>, newValue as Map<String, Any>, diffLevel + 1)
                    if (properties.isNotEmpty()) {
                        // As with lists, a nested change stores the whole new map, not only its
                        // changed keys.
                        diffPayload[key] = newValue
                    }
                } else {
                    diffPayload[key] = newValue
                }
            }
        }
        // Second pass: keys whose old value is absent or null take the new value, which picks up
        // newly added keys.
        for (key in to.keys) {
            if (from[key] == null) {
                diffPayload[key] = to[key]
            }
        }
        return diffPayload as Map<String, Any>
    }

    /**
     * Returns the new list when the two lists differ and null when they match; a size change alone
     * counts as a difference.
     */
    private fun diffArray(
        from: ArrayList<*>,
        to: ArrayList<*>,
        diffLevel: Int
    ): ArrayList<*>? {
        if (from.size != to.size) {
            return to
        }
        var i = 0
        val size = from.size
        while (i < size) {
            val origin = from[i]
            val new = to[i]
            if (origin is Boolean) {
                if (origin != new) {
                    return to
                }
            } else if (origin is Number) {
                val oldNumber = origin.toDouble()
                // Example: [1, 2] and [1.0, 2] match, because each element is compared as a
                // double.
                if (new !is Number || oldNumber != new.toDouble()) {
                    return to
                }
            } else if (origin is String) {
                if (!TextUtils.equals(origin, new as? String)) {
                    return to
                }
            } else if (origin is ArrayList<*>) {
                if (new is ArrayList<*>) {
                    val diffArray = diffArray(origin, new, diffLevel)
                    if (diffArray != null) {
                        return to
                    }
                } else {
                    return to
                }
            } else if (origin is Map<*, *> && new is Map<*, *>) {
                val diffProps =
                    diffProps(origin as Map<String, Any>, new as Map<String, Any>, diffLevel)
                if (diffProps != null) {
                    return to
                }
            }
            i++
        }
        return null
    }

    private fun diffExtra(from: INode, toNode: INode): ExtraPatch? {
        if (!checkNodeEffective(toNode)) {
            return null
        }
        // Only pairs of text nodes whose extras are both non-null are compared, through their
        // string forms; a change gives an extra patch for the new id.
        if (from is ITextNode && toNode is ITextNode) {
            if (from.textExtra != null && toNode.textExtra != null) {
                if (!TextUtils.equals(
                        from.textExtra.toString(),
                        toNode.textExtra.toString()
                    )
                ) {
                    return ExtraPatch(toNode.nodeId, toNode.textExtra)
                }
            }
        }
        return null
    }

    private fun diffLayout(fromNode: INode?, toNode: INode): LayoutPatch? {
        if (!checkNodeEffective(toNode)) {
            return null
        }
        var diffPayload: LayoutPatch? = null
        // A layout patch is produced when there is no old node or when any of x, y, width or
        // height differs, and it always carries the new node's full geometry.
        if (fromNode == null || (fromNode.x != toNode.x || fromNode.y != toNode.y || fromNode.width != toNode.width || fromNode.height != toNode.height)) {
            diffPayload = LayoutPatch(toNode.x, toNode.y, toNode.height, toNode.width, toNode.nodeId)
        }
        return diffPayload
    }

    /**
     * A node is effective only if it exists, has a non-NaN x and y, is not a child of a TextNode,
     * and is not a virtual DomNode; layout and extra diffs and diffToNode's subtree walk skip
     * other nodes.
     */
    private fun checkNodeEffective(node: INode?): Boolean {
        if (node == null) {
            return false
        }
        if (node.x.isNaN() || node.y.isNaN()) {
            return false
        }
        if (node.parentNode is TextNode) {
            return false
        }
        return !(node is DomNode && node.isVirtualNode)
    }

    /**
     * Base type for patch payloads; the companion constants are the PatchType.mType values that
     * decide how an entry is applied.
     */
    open class Patch {

        companion object {
            /**
             * 删除子节点
             */
            const val TYPE_DELETE_CHILDREN = 0
            /**
             * 更新坐标
             */
            const val TYPE_LAYOUT = 2
            /**
             * 添加额外属性
             * 用于更新text文字
             */
            const val TYPE_EXTRA = 3
            /**
             * 替换组件
             */
            const val TYPE_REPLACE_COMPONENT = 4
            /**
             * 创建新的dom节点
             */
            const val TYPE_CREATE = 5

            /**
             * Attribute and style patches both carry a PropsPatch and differ only in which
             * PageProxy update they call.
             */
            const val TYPE_ATTR = 10
            const val TYPE_STYLE = 11
        }
    }

    fun deleteViews(proxy: PageProxy, patchTypes: MutableList<PatchType>) {
        // Iterates from the end, so removing the current entry does not shift the entries still to
        // be visited.
        for (i in patchTypes.size - 1 downTo 0) {
            val patchType = patchTypes[i]
            if (patchType.mType == Patch.TYPE_DELETE_CHILDREN) {
                // Each DeletePatch id is passed to deleteChildHostView and that entry is dropped
                // from the list.
                proxy.deleteChildHostView((patchType.mPatch as DeletePatch).mId)
                patchTypes.remove(patchType)
            }
        }
    }

    /**
     * 将id已经发生改变的节点全部替换一遍，
     * 再为新节点递归创建视图
     */
    fun replaceComponentView(
        proxy: PageProxy,
        parentId: String,
        newNode: INode,
        patchTypes: MutableList<PatchType>
    ) {
        // Same backward walk as deleteViews; each replace entry hands its old and new ids to the
        // proxy and is then removed.
        for (i in patchTypes.size - 1 downTo 0) {
            val patchType = patchTypes[i]
            if (patchType.mType == Patch.TYPE_REPLACE_COMPONENT) {
                val patch = patchType.mPatch as ReplacePatch
                proxy.replaceComponentView(patch.oldId, patch.newId)
                patchTypes.remove(patchType)
            }
        }
        // After all replacements, host views are created recursively under parentId for the new
        // node's id.
        proxy.createHostViewRecursive(parentId, newNode.id)
    }

    fun doPatch(
        proxy: PageProxy,
        patches: List<PatchType>
    ) {
        // Applies entries in list order; replace, create and delete entries fall into the empty
        // else branch and have no effect here.
        for (patchType in patches) {
            when (patchType.mType) {
                Patch.TYPE_ATTR, Patch.TYPE_STYLE -> {
                    val propsPatch = patchType.mPatch as PropsPatch
                    if (patchType.mType == Patch.TYPE_STYLE) {
                        proxy.updateComponentStyles(propsPatch.mId, propsPatch.mPropsToUpdate)
                    } else {
                        proxy.updateComponentAttrs(propsPatch.mId, propsPatch.mPropsToUpdate)
                    }
                }
                Patch.TYPE_LAYOUT -> {
                    val layoutPatch = patchType.mPatch as LayoutPatch
                    // Fields are read by name, so LayoutPatch's height-before-width constructor
                    // order does not matter here.
                    proxy.updateLayout(layoutPatch.mId, layoutPatch.mX, layoutPatch.mY, layoutPatch.mWidth, layoutPatch.mHeight)
                }
                Patch.TYPE_EXTRA -> {
                    val patchExtra = patchType.mPatch as ExtraPatch
                    // Extra entries that reach this point must carry non-null text; a null mText
                    // throws.
                    proxy.updateExtra(patchExtra.mID, patchExtra.mText!!)
                }
                else -> {
                }
            }
        }
    }

    /**
     * Pairs a Patch type constant with its payload; the apply methods cast mPatch based on mType,
     * so the two must match.
     */
    class PatchType(val mType: Int, val mPatch: Patch)

    class ReplacePatch(val oldId: String, val newId: String) : Patch() {
        override fun toString(): String {
            return "ReplacePatch oldId:$oldId newId:$newId"
        }
    }

    /**
     * Holds the new node itself rather than its id; toString requires the node to be non-null.
     */
    class CreatePatch(val renderNode: INode?) : Patch() {
        override fun toString(): String {
            return "CreatePatch id :" + renderNode!!.nodeId
        }
    }

    class LayoutPatch(
        val mX: Float,
        val mY: Float,
        val mHeight: Float,
        val mWidth: Float,
        val mId: String
    ) : Patch() {
        override fun toString(): String {
            return "LayoutPatch mid : " + mId + " x : " + mX + "  y : " + mY + " width : " + mWidth + " height: " + mHeight
        }
    }

    class DeletePatch(val mId: String) : Patch() {
        override fun toString(): String {
            return "DeletePatch  Id $mId"
        }
    }

    /**
     * mPropsToUpdate holds only the keys diffProps found changed, with null values for keys absent
     * from the new map.
     */
    class PropsPatch(val mPropsToUpdate: Map<String, Any>, val mId: String) : Patch() {
        override fun toString(): String {
            return "PropsPatch"
        }
    }

    /**
     * Carries a text node's textExtra, which doPatch passes to updateExtra for mID.
     */
    class ExtraPatch(val mID: String, val mText: Any?) : Patch() {

        override fun toString(): String {
            return "ExtraPatch"
        }
    }
}
