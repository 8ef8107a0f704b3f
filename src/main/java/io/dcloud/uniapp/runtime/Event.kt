/*
 * Base event that records its type, target nodes, creation time and bubbling, cancelable and
 * stopped-propagation flags, and serialises itself through toJSON.
 */
package io.dcloud.uniapp.runtime

import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.json.IJsonStringify

open class Event(type: String) : IJsonStringify{
	constructor(type: String, eventInit: UTSJSONObject) : this(type) {
		// Only an exact true sets the flag, so a missing key or a null value leaves it false.
		this.bubbles = eventInit.getBoolean("bubbles") == true
		this.cancelable = eventInit.getBoolean("cancelable") == true
	}

	open var type = type
	var target : INode? = null
	var currentTarget: INode? = null

	/**
	 * Fixed once, at construction, in milliseconds since the epoch.
	 */
	val timeStamp: Long = System.currentTimeMillis()

	// 是否冒泡
	open var bubbles: Boolean = false
	// 是否阻止默认处理
	open var cancelable: Boolean = false

	/**
	 * Set by stopPropagation and read through isStopPropagation; nothing in this class clears it
	 * again.
	 */
	private var propagationStopped = false

	fun stopPropagation() {
		propagationStopped = true
	}

	fun isStopPropagation(): Boolean {
		return propagationStopped
	}

	/**
	 * Does nothing here; the method is open, so subclasses can supply a default-handling cancel.
	 */
	open fun preventDefault() {

	}

	override fun toJSON(): UTSJSONObject {
		val json = UTSJSONObject()

		json["type"] = type

		// Copied to a local so the null check smart-casts the mutable property; a null target is
		// left out of the JSON rather than written as null.
		val target = target
		if (target != null) {
			json["target"] = target
		}

		val currentTarget = currentTarget
		if (currentTarget != null) {
			json["currentTarget"] = currentTarget
		}

		return json
	}
}
