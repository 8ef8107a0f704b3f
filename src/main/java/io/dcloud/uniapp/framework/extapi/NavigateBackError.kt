/*
 * Error contract on top of IUniError that requires an errCode.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.IUniError

interface NavigateBackError : IUniError {
    override var errCode: Number;
}
