/*
 * Text node contract: a writable nullable value and a read-only nullable textExtra.
 */
package io.dcloud.uniapp.runtime

interface ITextNode : INode {
    /**
     * 获取文本节点的内容
     */
    var value: String?
    val textExtra: Any?
}
