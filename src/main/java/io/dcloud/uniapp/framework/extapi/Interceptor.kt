/*
 * Bundles optional hook functions for invoke, returnValue, success, fail and complete as a
 * UTSObject.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uts.UTSObject

class Interceptor(
    var invoke: Function<*>? = null,
    var returnValue: Function<*>? = null,
    var success: Function<*>? = null,
    var fail: Function<*>? = null,
    var complete: Function<*>? = null
) : UTSObject() {
}
