/*
 * Navigation-bar color error built on UniErrorImpl, with errCode defaulting to 4.
 */
package io.dcloud.uniapp.framework.extapi

open class SetNavigationBarColorErrorImpl(errMsg: String = "", override var errCode: Number = 4) :
    UniErrorImpl(errMsg), SetNavigationBarColorError {
}
