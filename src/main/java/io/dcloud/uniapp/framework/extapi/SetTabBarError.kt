/*
 * Abstract tab bar error type that makes subclasses supply a mutable numeric errCode.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.UniError

abstract class SetTabBarError: UniError() {
    abstract override var errCode: Number; set
}
