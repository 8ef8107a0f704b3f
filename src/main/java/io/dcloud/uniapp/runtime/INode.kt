/*
 * Contract for a DOM-like node covering geometry and scroll metrics, tree links and mutation,
 * style, class and attribute access, event listener registration and dispatch, selector queries,
 * snapshots and scrolling. Listener-adding methods return a UniCallbackWrapper, which the matching
 * removeEventListener overload accepts to undo that registration. Removal can also go by type
 * alone or by the listener lambda. IDocument and ITabsNode extend this interface, so documents and
 * tab containers are nodes too.
 */
package io.dcloud.uniapp.runtime

import android.view.View
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UniCallbackWrapper

interface INode {
	/**
	 * Position and size are Float, while the offset values further down are Int.
	 */
	val x: Float

	val y: Float

	val width: Float

	val height: Float

	val boundingClientRect: DOMRect

	val scrollHeight: Float

	val scrollWidth : Float

	val offsetWidth: Int

	val offsetLeft: Int

	val offsetTop: Int

	val offsetHeight: Int

	/**
	 * The client metrics are nullable, unlike the scroll and offset metrics, so readers must
	 * handle null.
	 */
	var clientHeight : Float?

	var clientLeft : Float?

	var clientTop: Float?

	var clientWidth: Float?

	val dataset: Map<String,Any?>

	var lazy: Boolean

	var parentNode: INode?

	var parentElement: INode?

	var nodeName: String?

	val nodeId: String

	val nextSibling: INode?

	val nextElementSibling: INode?

	val previousSibling: INode?

	val previousElementSibling: INode?

	var id: String

	var tagName: String?

	var innerHTML: String?

	val typeName : String

	var style: CSSStyleDeclaration

	var classList: UTSArray<String>

	val styleMap: Map<String,Any?>

	val events: Set<String>

	val drawableContext: DrawableContext

	var ext: MutableMap<String,Any?>

    var scrollLeft: Number

    var scrollTop: Number

	val attributeMap: Map<String,Any?>

	/**
	 * Uses the UTS Map type, while attributeMap above is a plain read-only Kotlin Map.
	 */
	var attributes: io.dcloud.uts.Map<String,Any?>

	val attributeNames: Array<String>

	var children: List<INode>

	val firstChild: INode?

	val lastChild: INode?

	var childNodes: List<INode>

	var isConnected: Boolean

	fun getChildCount(): Int

	fun contains(otherNode: INode) : Boolean

	fun hasChildNodes() : Boolean

	fun remove()

	fun focus()

	fun blur()

	fun click()

	fun isEqualNode(
		@UniRequired otherNode: INode
	): Boolean

	fun updateStyle(
		@UniRequired style: Map<String,Any?>
	)

	fun syncStyle(
		@UniRequired style: Map<String,Any?>
	)

	fun updateAttrs(
		@UniRequired attrs: Map<String,Any?>
	)

	/**
	 * Generic over the event type T and the listener's result R; keep the returned wrapper to
	 * remove this registration later.
	 */
	fun <T : Event,R> addEventListener(
		@UniRequired type: String,
		@UniRequired listener: (event: T) -> R
	): UniCallbackWrapper

	fun addClickEventListener(
		@UniRequired listener: (event: MouseEvent) -> Unit
	): UniCallbackWrapper

	fun addTouchEventListener(
		@UniRequired type:String,
		@UniRequired listener: (event: TouchEvent) -> Unit
	): UniCallbackWrapper

	/**
	 * Takes the wrapper returned at registration; the next two overloads remove by type alone or
	 * by the listener lambda.
	 */
	fun removeEventListener(@UniRequired type: String, callbackWrapper: UniCallbackWrapper)

	fun removeEventListener(@UniRequired type: String)

	fun <T : Event, R> removeEventListener(
		@UniRequired type: String,
		@UniRequired listener: (event: T) -> R
	)

	fun dispatchEvent(@UniRequired type: String, value: Event)

	/**
	 * value defaults to null, so an event can be dispatched by type alone; the overload above
	 * takes a typed Event.
	 */
	fun dispatchEvent(@UniRequired type: String, value: Any? = null)

	/**
	 * Separate from dispatchEvent; the name marks this variant as the bubbling one, taking a typed
	 * Event.
	 */
	fun dispatchEventWithBubble(@UniRequired type: String, value: Event)

	fun getAttribute(@UniRequired attributeName: String): String?

	fun setAttribute(
		@UniRequired name: String,
		@UniRequired value: String
	): Unit

	fun getAnyAttribute(@UniRequired attributeName: String): Any?

	fun setAnyAttribute(
		@UniRequired name: String,
		@UniRequired value: Any
	): Unit

    	fun removeAttribute(
		@UniRequired attrName: String
	): Unit

	fun hasAttribute(attName: String): Boolean

	fun appendChild(
		@UniRequired aChild: INode
	): Unit

	/**
	 * anchor is nullable, so a null anchor is allowed; the result is nullable as well.
	 */
	fun insertBefore(
		@UniRequired child: INode,
		@UniRequired anchor: INode?
	): INode?

	fun insertBefore(
		@UniRequired child: INode
	): INode?

	fun removeChild(
		@UniRequired child: INode,
		destroy: Boolean = false,
		callback: (() -> Unit)? = null
	): INode?

	fun replaceChild(
		@UniRequired newChild: INode,
		oldChild: INode
	): INode?

    fun querySelector(@UniRequired selector : String) : INode?

    fun querySelectorAll(@UniRequired selector: String): UTSArray<INode>?

    fun invoke(
		@UniRequired method: String,
		vararg params: Any?
	) : Any?

    fun takeSnapshot(@UniRequired options: TakeSnapshotOptions)

	/**
	 * Nullable: implementers return null when the child at position is not a node.
	 */
	fun getChildNodeAt(position: Int) : INode?

	fun getContainerView(callback: (containerView: View?) -> Unit)

    /**
     * Returns a new node of the same interface type.
     */
    fun cloneNode(): INode

    /**
     * Number parameters accept any numeric type; scrollBy below takes the same pair.
     */
    fun scrollTo(
		@UniRequired x : Number,
		@UniRequired y : Number
	)

    fun scrollBy(
		@UniRequired x : Number,
		@UniRequired y : Number
	)
}
