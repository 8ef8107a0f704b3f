/*
 * Interface for tab-switch errors that exposes a mutable numeric errCode on top of IUniError.
 */
package io.dcloud.uniapp.framework.extapi

import io.dcloud.uniapp.IUniError

interface SwitchTabError : IUniError {
    override var errCode: Number;
}
