/*
 * Contract for a document root: a node that also exposes page-level state such as ready and
 * visibility state, body, active element and location, along with node lookup and creation. Layout
 * and render hooks (onLayoutStart, onLayoutFinish, notifyLayout, startRender, waitNativeRender)
 * and destroy give implementations their lifecycle entry points. runAsyncDomTask pairs a function
 * returning Any? with a callback taking Any?.
 */
package io.dcloud.uniapp.runtime

import android.view.View
import io.dcloud.uniapp.interfaces.IComment
import io.dcloud.uniapp.interfaces.INodeData

interface IDocument : INode {
	val body: INode?

	var readyState: String?

	fun getContainerView(): View?

	var visibilityState: String?

	var hidden: Boolean

	var childElementCount: Int

	var activeElement: INode?

	var characterSet: String

	var defaultView: View?

	var dir: String?

	var location: String?

	var URL: String?

	var firstElementChild: INode?

	var lastElementChild: INode?

	fun <T : INode> getRealDomNodeById(id: String): T?

	fun getElementsByTagName(name: String): List<INode>

	/**
	 * Vararg, so several nodes can be passed in one call; prepend takes the same form.
	 */
	fun append(@UniRequired vararg nodes: INode)

	fun prepend(@UniRequired vararg nodes: INode)

	fun notifyLayout()

	fun getElementById(id: String): INode?

	fun onLayoutStart()

	fun onLayoutFinish()

    fun waitNativeRender(callback : () -> Unit)

	/**
	 * The callback defaults to an empty lambda, so callers may omit it.
	 */
	fun startRender(callback : () -> Unit = {})

	fun runAsyncDomTask(function: () -> Any?, callback: (data: Any?) -> Unit)

	fun destroy()

	fun createElement(@UniRequired tagName: String): INode

	/**
	 * Overloads build a node from a tag name, an explicit id plus tag name, prebuilt node data, or
	 * a tag name with a data map.
	 */
	fun createElement(@UniRequired id:String,@UniRequired tagName: String): INode

	fun createElement(@UniRequired data: INodeData): INode

	fun createElement(
		@UniRequired tagName: String,
		@UniRequired data:Map<String,Any?>
	) : INode

	fun createTextNode(@UniRequired data: String) : INode

	fun createComment(@UniRequired text: String): IComment
}
