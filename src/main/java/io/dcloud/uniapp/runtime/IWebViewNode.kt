/*
 * Web view node contract with four navigation controls and evaluation of script strings.
 */
package io.dcloud.uniapp.runtime

interface IWebViewNode : INode {
    fun back()
    fun forward()
    fun reload()
    fun stop()
    fun evalJS(js: String)
}
