/*
 * Event that carries a typed detail payload and can be built from an init object or an options
 * object.
 */
package io.dcloud.uniapp.runtime

open class CustomEvent<T>(type:String,
	open val detail:T,
): Event(type) {

   constructor(type: String,eventInit: CustomEventInit<T>): this(type,eventInit.detail) {
	   this.bubbles = eventInit.bubbles
	   this.cancelable = eventInit.cancelable
   }

   /**
    * Takes only detail from options, so bubbles and cancelable keep Event's false defaults.
    */
   constructor(type: String,options: CustomEventOptions<T>): this(type,options.detail)
}
